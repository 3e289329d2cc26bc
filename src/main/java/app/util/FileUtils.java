/*
 * Static helpers for copying, moving, deleting, downloading and unzipping files, and for saving
 * Android Bundles to disk and loading them back. A saved bundle is its Parcel byte image behind a
 * 4-byte header and a 4-byte XOR checksum; loading accepts that form or raw Parcel bytes.
 * Unchanged bundles are not rewritten, because the last checksum written for each path is kept in
 * memory, and each save keeps the previous file as a "_" backup. Downloads go to a ".tmp" file
 * that is renamed only on success, and another thread can stop one through a flag guarded by the
 * class lock. Most failures are swallowed and reported as a false or null result.
 */
package app.util;

import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

	/**
	 * Set by cancelCurrentDownload, cleared at the start of every downloadUrl call and polled by
	 * its read loop; always accessed under the FileUtils class lock.
	 */
	static boolean cancelled = false;
	
	/**
	 * The running download sees this after its next read that returns data and fails with
	 * "Cancelled". A call made before downloadUrl starts has no effect, because downloadUrl clears
	 * the flag first.
	 */
	public static void cancelCurrentDownload()
	{
		synchronized(FileUtils.class)
		{
			cancelled = true;
		}
	}
	
	/**
	 * The checksum is computed over the bytes from offset 8, the payload after header and stored
	 * checksum, and compared with the four bytes at start, which readBundleFromMemory passes as 4.
	 */
	public static boolean checkCRC(byte[] data,int start)
	{
		byte[] crc = FileUtils.getCRC(data,8);
		if ( crc[0] != data[start+0] ||
		     crc[1] != data[start+1] ||
		     crc[2] != data[start+2] ||
		     crc[3] != data[start+3])
		{
			if ( AppLogger.canLog )
				AppLogger.writeLog(AppLogger.TAG_RECOVER,"Invalid Bundle File!!");
			return false;
		}
		return true;
	}
	
	/**
	 * Copies a file, or a directory tree recursively, creating each missing destination directory
	 * one level at a time. The result reports only this level; the results of nested copies are
	 * not checked.
	 */
	public static boolean copy(File src, File dst) {
		
		if ( AppLogger.canLog )
			AppLogger.writeLog(AppLogger.TAG_RECOVER,"Copy File - Src : "+src.getAbsolutePath()+", Dst : "+dst.getAbsolutePath());
		
	    boolean isSucceeded = true;
		InputStream in = null;
	    OutputStream out = null;
	    
	    try {
	    	if ( src.isDirectory() )
	    	{
	    		if ( !dst.exists() )
	    			dst.mkdir();
	    		
	    		String [] files = src.list();
	    		for ( int i = 0; i < files.length; i++ )
	    		{
	    			File srcFile = new File(src,files[i]);
	    			File dstFile = new File(dst,files[i]);
	    			copy (srcFile,dstFile);
	    		}
	    	}
	    	else
	    	{
	    		in = new FileInputStream(src);
	    		out = new FileOutputStream(dst);

	    		// Transfer bytes from in to out
	    		byte[] buf = new byte[1024];
	    		int len;
	    		while ((len = in.read(buf)) > 0) {
	    			out.write(buf, 0, len);
	    		}
	    	
	    		if ( AppLogger.canLog )
	    			AppLogger.writeLog(AppLogger.TAG_RECOVER,"Copy File - Succeeded");
	    	}
	    }
	    catch(Exception e)
	    {
	    	isSucceeded = false;
	    	if ( AppLogger.canLog )
	    		AppLogger.writeLog(AppLogger.TAG_RECOVER,"Copy File - Failed : "+e.toString());
	    }
	    finally
	    {
		    // Both streams are closed in finally so a failed read or write still releases the file
		    // handles.
		    if ( in != null )
		    {
		    	try {
		    		in.close();
		    	} catch (Exception e) {}
		    }
		    if ( out != null )
		    {
		    	try {
		    		out.close();
		    	} catch (Exception e) {}
		    }
	    }
	    return isSucceeded;
	}
	
	/**
	 * Closes in as well as dst, so the caller hands over ownership of the stream.
	 */
	public static boolean copy(InputStream in, File dst) {
		
		if ( AppLogger.canLog )
			AppLogger.writeLog(AppLogger.TAG_RECOVER,"Copy File - Src : assets , Dst : "+dst.getAbsolutePath());
		
	    boolean isSucceeded = true;
	    OutputStream out = null;
	    
	    try {

	    	out = new FileOutputStream(dst);

	    	// Transfer bytes from in to out
	    	byte[] buf = new byte[1024];
	    	int len;
	    	while ((len = in.read(buf)) > 0) {
	    		out.write(buf, 0, len);
	    	}
	    	
	    	if ( AppLogger.canLog )
	    		AppLogger.writeLog(AppLogger.TAG_RECOVER,"Copy File - Succeeded");

	    }
	    catch(Exception e)
	    {
	    	isSucceeded = false;
	    	if ( AppLogger.canLog )
	    		AppLogger.writeLog(AppLogger.TAG_RECOVER,"Copy File - Failed : "+e.toString());
	    }
	    finally
	    {
		    if ( in != null )
		    {
		    	try {
		    		in.close();
		    	} catch (Exception e) {}
		    }
		    if ( out != null )
		    {
		    	try {
		    		out.close();
		    	} catch (Exception e) {}
		    }
	    }
	    return isSucceeded;
	}
	
	public static boolean copy(String src,String dst)
	{
		return copy(new File(src),new File(dst));
	}
	
	/**
	 * Deletes any existing file at the path, then extends a fresh one to fileSize bytes with
	 * setLength. Success is judged by the size on disk afterwards, so a file that ends up at least
	 * fileSize long returns true even when an exception was swallowed.
	 */
	public static boolean createEmptyFile(String destinationDirectory, long fileSize)
	{
		File f = new File(destinationDirectory);
		f.delete();
		
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(destinationDirectory, "rw");
			raf.setLength(fileSize);
		}
		catch(Throwable t)
		{
		}
		
		if ( raf != null )
		{
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if ( getFileSize(destinationDirectory) >= fileSize )
			return true;
		
		return false;
	}
	
	/**
	 * Depth first: a directory's children must be gone before path.delete() can succeed on it. A
	 * plain file has null listFiles() and is deleted directly; a missing path returns false.
	 */
	public static boolean deleteDirectory(File path) {
		
		if( path.exists() ) {
			File[] files = path.listFiles();
			if ( files != null )
			{
				if ( files.length > 0 )
				{
					for(int i=0; i<files.length; i++) {
						if(files[i].isDirectory()) {
							deleteDirectory(files[i]);
						}
						else {
							files[i].delete();
						}
					}
				}
			}
		}
		return( path.delete() );
	}
	
	public static boolean deleteDirectory(String path) {
		return deleteDirectory(new File(path));
	}
	
	public static boolean deleteFile(String filename)
	{
		if ( filename == null )
			return false;
		return new File(filename).delete();
	}
	
	/**
	 * Also removes the "_" backup written by saveBundleToFile; the result reports only the main
	 * file.
	 */
	public static boolean deleteFileWthBackup(String filename)
	{
		boolean isDeleted = deleteFile(filename);
		deleteFile(filename+"_");
		return isDeleted;
	}
	
	public static boolean downloadUrl(String url,String filePathName,long [] responseLength)
	{
		if ( url != null && !url.startsWith("http") )
			url = "http://"+url;
		
		synchronized(FileUtils.class)
		{
			cancelled = false;
		}
		
		if ( AppLogger.canLog )
			AppLogger.writeLog(AppLogger.TAG_RES,"Download res file : "+url);
		
		// filePathName must contain '/', otherwise substring(0, -1) throws before the download
		// starts.
		String path = filePathName.substring(0,filePathName.lastIndexOf('/'));
		makeDirectory(path);
		
		String tmpFilePathName = filePathName+".tmp";
		boolean isDownloaded = false;
        InputStream is = null;
        FileOutputStream out = null;
        long size = 0;
        
        try {
        	
        	byte data[] = new byte[8192];
            int count;

            // Connect and each read give up after 10000 ms, which surfaces as an exception in the
            // catch below.
            URLConnection urlConnection = new URL(url).openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            is = urlConnection.getInputStream();
            out = new FileOutputStream(tmpFilePathName);
            size = 0;

            for (;;)
            {
                count = is.read(data, 0, data.length);
                
                if ( count == -1 )
                {
                	isDownloaded = true;
                	
                	if ( AppLogger.canLog )
                		AppLogger.writeLog(AppLogger.TAG_RES,"Download Succeeded");
                	
                	break;
                }
                
                // Checked after a chunk is read but before it is written, so the chunk in hand is
                // discarded on cancel.
                synchronized(FileUtils.class)
                {
                	if ( cancelled )
                		throw new Exception("Cancelled");
                }
                
                if ( count > 0 )
                {
                	out.write(data, 0, count);
                	size += count;
                }
            }
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        	isDownloaded = false;
        	FileUtils.setLastError(t.toString());
        	
			if ( AppLogger.canLog )
				AppLogger.writeLog(AppLogger.TAG_RES,"Download Failed : "+url+"/"+t.getMessage());
			
			// A failed download counts no bytes
			size = 0;
        }
        
        safeCloseOutputStream(out);
        safeCloseInputStream(is);
        
        // Added rather than assigned, so a caller can total several downloads in one array slot.
        if ( responseLength != null)
        	responseLength[0] += size;
        
        if ( isDownloaded )
        	move(tmpFilePathName,filePathName);
        else
        	FileUtils.deleteFile(tmpFilePathName);
		
		return isDownloaded;
	}
	
	/**
	 * Returns true without touching an existing destination when overWrite is false, and false
	 * when the archive has no entry with that name.
	 */
	public static boolean extractFileFromZip(ZipFile f,String srcFileName,String dstFileName,boolean overWrite)
	{
		boolean isExtracted = true;
		
		File dstFile = new File(dstFileName);
		
		if ( overWrite == false && dstFile.exists() )
			return true;
		
		ZipEntry entry = f.getEntry(srcFileName);
		if ( entry == null )
			return false;
		
		byte[] buffer = new byte[8192];
		
		InputStream in = null;
		OutputStream out = null;
		
		try
		{
			in = f.getInputStream(entry);
			out = new FileOutputStream(dstFile);
		
			while ( true )
			{
				int n = in.read(buffer,0,8192);
				if ( n <= 0 )
					break;
				out.write(buffer,0,n);
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			isExtracted = false;
		}
		
		safeCloseInputStream(in);
		safeCloseOutputStream(out);
		
		return isExtracted;
	}
	
	/**
	 * Returns the part before the last '/', e.g. "a/b/c.txt" gives "a/b", and "" when there is no
	 * '/'.
	 */
	public static String extractFilePath(String filePathName)
	{
		int index = filePathName.lastIndexOf('/');
		if ( index == -1 )
			return "";
		return filePathName.substring(0,index);
	}
	
	/**
	 * Reads one entry fully into memory; the entry's uncompressed size must be known and fit in an
	 * int, since the array is sized from it before the try.
	 */
	public static byte [] extractZipEntryDataFromZip(ZipFile f,ZipEntry entry)
	{
		int size = (int) entry.getSize();
		byte [] data = new byte[size];
		
		InputStream in = null;
		
		try
		{
			in = f.getInputStream(entry);
			int index = 0;
			while ( true )
			{
				// Loops because a single read may return fewer bytes than requested.
				int n = in.read(data,index,size-index);
				if ( n <= 0 )
					break;
				index += n;
				if ( index >= size )
					break;
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			data = null;
		}
		
		safeCloseInputStream(in);
		safeCloseOutputStream(null);
		
		return data;
	}
	
	public static boolean extractZipEntryFromZip(ZipFile f,ZipEntry entry,String dstFileName,boolean overWrite)
	{
		boolean isExtracted = true;
		
		File dstFile = new File(dstFileName);
		
		if ( overWrite == false && dstFile.exists() )
			return true;
		
		byte[] buffer = new byte[8192];
		
		InputStream in = null;
		OutputStream out = null;
		
		try
		{
			in = f.getInputStream(entry);
			out = new FileOutputStream(dstFile);
		
			while ( true )
			{
				int n = in.read(buffer,0,8192);
				if ( n <= 0 )
					break;
				out.write(buffer,0,n);
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			isExtracted = false;
		}
		
		safeCloseInputStream(in);
		safeCloseOutputStream(out);
		
		return isExtracted;
	}
	
	/**
	 * Empties dstFolder and extracts the whole archive into it. Extraction stops with false on the
	 * first entry that resolves outside dstFolder or fails to write; files already extracted stay.
	 */
	public static boolean extractZipFile(String zipFileName,String dstFolder)
	{
		boolean isExtracted = true;
		ZipFile f = null;
		
		deleteDirectory(dstFolder);
		
		File dstFile = new File(dstFolder);
		dstFile.mkdir();
		
		try
		{
			f = new ZipFile(zipFileName);
			Enumeration<? extends ZipEntry> enumeration = f.entries();
			while ( enumeration.hasMoreElements() )
			{
				ZipEntry entry = enumeration.nextElement();
				String fileName = dstFolder+"/"+entry.getName();
				// Entry names can contain "..", so each target is checked before anything is
				// written.
				if ( !isInsideFolder(dstFile,new File(fileName)) )
					throw new Exception("Zip Error!!");
				if ( entry.isDirectory() )
				{
					makeDirectory(fileName);
					continue;
				}
				makeDirectory(extractFilePath(fileName));
				if ( !extractZipEntryFromZip(f,entry,fileName,true) )
					throw new Exception("Zip Error!!");
			}
		}
		catch(Throwable t)
		{
			isExtracted = false;
		}
		
		safeCloseZipFile(f);
		
		return isExtracted;
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks. The separator is appended so that for folder
	 * "/data/out" a file "/data/out2/x" does not pass a plain prefix test.
	 */
	private static boolean isInsideFolder(File folder,File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		if ( path.equals(base) )
			return true;
		String prefix = base.endsWith(File.separator) ? base : base+File.separator;
		return path.startsWith(prefix);
	}
	
	/**
	 * length() is 0 both for a missing file and for an empty one, so both count as absent.
	 */
	public static boolean fileExists(String filePathName)
	{
		if ( filePathName == null )
			return false;
		
		File f = new File(filePathName);
		return (f.length() > 0);
	}
	
	// Magic bytes written in front of the CRC of a saved bundle file
	static byte [] HEADER = {'U', 6, 0x16, '6'};
	
	/**
	 * Last checksum successfully written per path, used by saveBundleToFile to skip identical
	 * saves. Held only in memory, so the first save of a path in a process always writes.
	 */
	static HashMap<String,byte[]> bundleCrcs = new HashMap<String, byte[]>();
	
	/**
	 * XOR-folds the bytes from start into four lanes, byte start+i going to lane i%4. Example:
	 * bytes 1,2,3,4,5 give {1^5,2,3,4} = {4,2,3,4}. Returns all zeros when start is at or past the
	 * end.
	 */
	public static byte[] getCRC(byte[] data,int start)
	{
		byte [] crc = {0,0,0,0};
		int size = data.length - start;
		for ( int i = 0; i < size; i++ )
		{
			crc[i%4] ^= data[start+i];
		}
		return crc;
	}
	
	public static long getFileSize(String filePathName)
	{
		File f = new File(filePathName);
		return f.length();
	}
	
	static String lastError = null;
	public synchronized static String getLastError()
	{
		return lastError;
	}
	
	/**
	 * mkdirs also returns false when the directory already exists, so false alone does not mean
	 * failure.
	 */
	public static boolean makeDirectory(String path)
	{
		boolean result = false;
		try
		{
			File f = new File(path);
			result = f.mkdirs();
		}
		catch(Throwable t){}
		return result;
	}
	
	/**
	 * Files are moved with renameTo; directories are merged into dst entry by entry. The result
	 * reports only this level.
	 */
	public static boolean move(File src,File dst)
	{
		if ( AppLogger.canLog )
			AppLogger.writeLog(AppLogger.TAG_RECOVER,"Move File - Src : "+src.getAbsolutePath()+", Dst : "+dst.getAbsolutePath());
		
		boolean isSucceeded = true;
		
		try
		{	
			if ( src.isDirectory() )
			{
				if ( !dst.exists() )
					dst.mkdir();
	    		
	    		String [] files = src.list();
	    		for ( int i = 0; i < files.length; i++ )
	    			move (new File(src,files[i]),new File(dst,files[i]));
			}
			else
			{
				isSucceeded = src.renameTo(dst);
			}
		}
		catch(Exception e)
		{
			isSucceeded = false;
		}
		finally
		{
			FileUtils.safeCloseInputStream(null);
			FileUtils.safeCloseOutputStream(null);
		}
		
		return isSucceeded;
	}
	
	public static boolean move(String src,String dst)
	{
		return move(new File(src),new File(dst));
	}
	
	/**
	 * Loads the whole file into memory and decodes it; returns null on any failure. The Parcel is
	 * recycled in finally whether decoding worked or not.
	 */
	public static Bundle readBundleFromFile(ClassLoader loader,String filePathName)
	{
		Bundle data = null;
		
		if ( AppLogger.canLog )
			AppLogger.writeLog(AppLogger.TAG_RECOVER,"readBundleFromFile : "+filePathName+" Size : "+FileUtils.getFileSize(filePathName));
		
		Parcel parcel = Parcel.obtain();
		InputStream in = null;
		
		try
		{
			File f = new File(filePathName);
			int size = (int) f.length();
			in = new FileInputStream(f);
			data = readBundleFromStream(loader,parcel,in,size);
		}
		catch(Throwable t)
		{
			if ( AppLogger.canLog )
				AppLogger.writeLog(AppLogger.TAG_RECOVER,"readBundleFromFile : "+filePathName+" - Failed : "+t.toString());
		}
		finally
		{
			if ( parcel != null )
				parcel.recycle();
		}
		
		FileUtils.safeCloseInputStream(in);
		
		return data;
	}
	
	/**
	 * With the header present, a checksum mismatch returns null and the 8-byte prefix is skipped;
	 * otherwise the whole array is taken as raw Parcel data. The caller owns parcel.
	 */
	public static Bundle readBundleFromMemory(ClassLoader loader,Parcel parcel, byte [] data)
	{
		Bundle bundle = null;
		
		// The length check guarantees indexes 0 to 7 exist before header and checksum are read.
		if ( data.length >= 8 &&
			 data[0] == HEADER[0] &&
			 data[1] == HEADER[1] &&
			 data[2] == HEADER[2] &&
			 data[3] == HEADER[3] )
		{
			if ( !checkCRC(data,4) )
				return null;
			parcel.unmarshall(data, 8, data.length - 8);
			// unmarshall leaves the position at the end of the data; readBundle needs it back at
			// 0.
			parcel.setDataPosition(0);
			bundle = parcel.readBundle(loader);
		}
		else
		{
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			bundle = parcel.readBundle(loader);
		}
		
		return bundle;
	}
	
	/**
	 * Stops early when the stream ends before size bytes, leaving the rest of the array zero, and
	 * decodes it anyway.
	 */
	public static Bundle readBundleFromStream(ClassLoader loader,Parcel parcel, InputStream in, int size) throws IOException
	{
		int index = 0;
		byte [] data = new byte [size];
		
		while ( true )
		{
			int n = in.read(data,index,data.length - index);
			if ( n > 0 )
			{
				index += n;
				if ( index < size )
					continue;
			}
			break;
		}
		
		return readBundleFromMemory(loader, parcel, data);
	}
	
	/**
	 * Returns null for a missing or empty file, since both report length 0, and on any read error.
	 */
	public static byte [] readFromFile(String filePathName)
	{
		byte[] data = null;
		File f = new File(filePathName);
		int size = (int) f.length();
		if ( size != 0 )
		{
			InputStream in = null;
			try
			{
				in = new FileInputStream(f);
				data = new byte[size];
				int index = 0;
				while ( true )
				{
					int n = in.read(data,index,size-index);
					if ( n <= 0 )
					{
						break;
					}
					index += n;
					if ( index >= size )
						break;
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				data = null;
			}
			if ( in != null )
				try{ in.close(); } catch(Throwable t) {}
		}
		return data;
	}
	
	/**
	 * Replaces the text after the last '.', e.g. "a/b.txt" with "dat" gives "a/b.dat"; a name with
	 * no '.' is returned unchanged.
	 */
	public static String replaceExtName(String filePathName,String newExtName)
	{
		int index = filePathName.toLowerCase().lastIndexOf(".");
		if ( index != -1 )
			filePathName = filePathName.substring(0, index+1)+newExtName;
		return filePathName;
	}
	
	/**
	 * Accepts null and swallows close errors, so it can be called on every path without checks.
	 */
	static public void safeCloseInputStream(InputStream in)
	{
		if ( in != null )
		{
			try {
				in.close();
			} catch (IOException e) {}
		}
	}
	
	static public void safeCloseOutputStream(OutputStream out)
	{
		if ( out != null )
		{
			try {
				out.close();
			} catch (IOException e) {}
		}
	}
	
	public static void safeCloseZipFile(ZipFile f)
	{
		if ( f != null )
		{
			try {
				f.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marshals the bundle, checksums it, and writes nothing if the checksum matches the one last
	 * written for this path. Otherwise the current file becomes the "_" backup and the new file is
	 * written as header, checksum, then data.
	 */
	public static void saveBundleToFile(Bundle wparam, String filePathName)
	{
		if ( AppLogger.canLog )
			AppLogger.writeLog(AppLogger.TAG_RECOVER,"saveBundleToFile : "+filePathName);
		
		Parcel parcel = null;
		byte[] data = null;
		byte[] crc = null;
		
		try
		{
			parcel = Parcel.obtain();
			wparam.writeToParcel(parcel, 0);
			data = parcel.marshall();
			
			// Covers the whole payload, matching the range checkCRC reads from offset 8 of the
			// saved file.
			crc = FileUtils.getCRC(data,0);
			if ( crc == null )
				throw new Exception("No CRC!!");
		}
		catch(Throwable t)
		{
			if ( parcel != null )
				parcel.recycle();
			return;
		}
		
		byte[] oldCrc = bundleCrcs.get(filePathName);
		if ( oldCrc != null &&
			 crc[0] == oldCrc[0] &&
			 crc[1] == oldCrc[1] &&
			 crc[2] == oldCrc[2] &&
			 crc[3] == oldCrc[3] )
		{
			if ( AppLogger.canLog )
				AppLogger.writeLog(AppLogger.TAG_RECOVER,"No Modifcation : "+filePathName);
			
			if ( parcel != null )
				parcel.recycle();
			
			return;
		}
		
		// The old backup is removed first so the rename below has a free target; the previous
		// version stays available until the new one is written.
		FileUtils.deleteFile(filePathName+"_");
		FileUtils.move(filePathName, filePathName+"_");
		
		FileOutputStream out = null;
		
		try
		{
			out = new FileOutputStream(filePathName);
			out.write(HEADER);
			out.write(crc);
			out.write(data);
			
			out.flush();
			// Forces the bytes to storage before the checksum is recorded as saved.
			out.getFD().sync();
			out.close();
			
			bundleCrcs.put(filePathName, crc);
		}
		catch(IOException e)
		{
			// Forgetting the checksum makes the next save of this path write again instead of
			// being skipped.
			bundleCrcs.remove(filePathName);	
		}
		
		if ( parcel != null )
			parcel.recycle();
		
		FileUtils.safeCloseOutputStream(out);
	}
	
	/**
	 * Does not close in; the caller keeps ownership. Returns true only when the stream was copied
	 * to its end.
	 */
	public static boolean saveStreamToFile(InputStream in,String dstFilePathName)
	{
		boolean result = false;
		FileOutputStream out = null;
		
		try
		{
			out = new FileOutputStream(dstFilePathName);
			byte buf[] = new byte[2048];
            do
            {
                int numread = in.read(buf, 0, 2048);
                if (numread <= 0)
                	break;
                out.write(buf, 0, numread);
            } while (true);
            result = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		safeCloseOutputStream(out);
		
		return result;
	}
	
	public synchronized static void setLastError( String error)
	{
		lastError = error;
	}
	
	/**
	 * Overwrites any existing file with the whole array.
	 */
	public static boolean writeToFile(String filePathName,byte [] data)
	{
		File f = new File(filePathName);
		boolean res = true;
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(f);
			out.write(data);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			res = false;
		}
		if ( out != null )
			try { out.close(); } catch(IOException e) {}
		return res;
	}
}
