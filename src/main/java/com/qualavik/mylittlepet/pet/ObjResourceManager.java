/*
 * Loads object resources and keeps them in an in-memory map keyed by type and ID joined with an
 * underscore. The type "pet" loads info, scenario and media files; other types load only the media
 * file. requestObjResource works asynchronously: a new CacheEntry runs an AsyncTask that reads
 * local files and, if that fails, fetches the files from assets or from the URLs in the raw data,
 * then retries. Its result goes to every subscriber registered on that entry, while later requests
 * on a loaded entry are answered through a zero-delay DelayedCommand. loadObjResource loads
 * synchronously on the caller's thread and replaces the map entry on success, and
 * releaseObjResource drops one subscriber but leaves the entry cached.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.command.Command;
import app.command.DelayedCommand;
import app.util.AppLogger;
import app.util.FileUtils;
import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.RawDataManager;
import com.qualavik.mylittlepet.core.RawDataManager.ResourceType;
import com.qualavik.mylittlepet.data.RawDataBase;
import com.qualavik.mylittlepet.m.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

// OBJ 리소스 관리
public class ObjResourceManager implements Command.CommandListener {
	/**
	 * One map entry per key: listeners collects every subscriber waiting on the same load, and
	 * loaded becomes true once a load has finished, even when resource ends up null.
	 */
	class CacheEntry {
		String objId;
		String resType;
		ObjResource resource;
		ArrayList<ResultSubscriber>	listeners;
		boolean loaded;		// 로딩이 끝났는지 여부
		
		public CacheEntry(String objId, String resType, ResultSubscriber listener) {
			this.objId = objId;
			this.resType = resType;
			resource = null;
			
			listeners = new ArrayList<ResultSubscriber>();
			// A null listener is skipped, because cacheResource passes null for entries that
			// already hold their resource.
			if(listener != null)
				listeners.add(listener);
		}
		
		public void start(final Context context) {
			if(AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_RES, "Cache Start : " + objId);
			
			// doInBackground runs loadInBackground on a worker thread and onPostExecute runs
			// deliverResult on the main thread, so the map and listener changes in deliverResult
			// happen on the main thread.
			AsyncTask task = new AsyncTask<Context, Void, ObjResource>() {	// Background에서 Loading 진행
				protected ObjResource loadInBackground(Context... params) {
					ObjResource newResource = null;
					
					// 먼저 최신 리소스로 로딩 시도
					if(AppLogger.canLog)
						AppLogger.writeLog(AppLogger.TAG_RES, "Try to load latest res files");
					
					Context context = params[0];
					String[] resFilenames = {
							AppUtils.getObjResFilename(context, resType, objId, ResourceType.Info),
							AppUtils.getObjResFilename(context, resType, objId, ResourceType.Scenario),
							AppUtils.getObjResFilename(context, resType, objId, ResourceType.Media),
					};					
					// Only the type "pet" reads all three files; any other type reads just the
					// media file, as chosen in loadFromFiles.
					boolean petResLoaded = "pet".equals(resType);
					// The same object is reused for the second load attempt after downloading.
					newResource = new ObjResource(resType);
					if(loadFromFiles(petResLoaded, newResource, resFilenames, false)) {
						if(AppLogger.canLog)
							AppLogger.writeLog(AppLogger.TAG_RES, "Load Succeeded : " + objId);							
					}
					else {
						// 서버에서 다운로드해서 로딩 시도
						RawDataManager rdManager = RawDataManager.getInstance();
						// Without raw data for this type and ID there is nothing to download, so
						// the load ends with null.
						RawDataBase rawData = rdManager.findRawData(resType, objId);
						if(rawData == null) {
							newResource = null;
							
						} else if (downloadResourceFiles(context, rawData)) {
							// The files were just written by downloadResourceFiles; if this second
							// load also fails, the result is still null.
							if(loadFromFiles(petResLoaded, newResource, resFilenames, false)) {
								if(AppLogger.canLog)
									AppLogger.writeLog(AppLogger.TAG_RES, "Load Succeeded(3) : " + objId);								
							}
							else {
								newResource = null;
							}
						}
						else {
							newResource = null;
						}
					}
					
					return newResource;
				}
				
				protected void deliverResult(ObjResource data) {
					// loaded is set even on failure, but the entry is then dropped from the map
					// below, so the next requestObjResource for this key starts a new load.
					resource = data;
					loaded = true;
					
					if(AppLogger.canLog)
						AppLogger.writeLog(AppLogger.TAG_PET, "Load Resource Result : " + data);
					if(resource == null) {
						// 실패하면 삭제처리
						String key = resType + "_" + objId;
						cache.remove(key);
					}
					
					// Each subscriber not yet notified receives data, which is null on failure;
					// for example, two requests made while loading both get this one result.
					int count = listeners.size();
					for(int i=0; i<count; i++) {
						ResultSubscriber subscriber = listeners.get(i);
						if(subscriber.notified)	//이미 통보를 받은 경우는 통보 호출하지 않음
							continue;
						
						subscriber.notified = true;
						subscriber.callback.onObjResourceResult(data);
					}
				}

				@Override
				protected ObjResource doInBackground(Context... params) {
					return loadInBackground(params);
				}

				@Override
				protected void onPostExecute(ObjResource data) {
					deliverResult(data);
				}

			};
			
			// requestObjResource calls start once for each entry it creates.
			task.execute(new Context[]{context});
		}
	}
	
	class ResultSubscriber {
		ResourceCallback callback;
		boolean notified;
		
		public ResultSubscriber(ResourceCallback callback) {
			this.callback = callback;
			notified = false;
		}
	}
	
	HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
	String	lastError;
	
	HashMap<String, String> nameCache = new HashMap<String, String>();

	public interface ResourceCallback {
		public void onObjResourceResult(ObjResource resource);
	}

	/**
	 * Created lazily on the first getInstance call, with no locking.
	 */
	static ObjResourceManager	sInstance = null;
	
	public static ObjResourceManager getInstance() {
		if(sInstance == null)
			sInstance = new ObjResourceManager();
		return sInstance;
	}
	
	ObjResourceManager() {
	}
	
	/**
	 * Hands the entry to a DelayedCommand with delay 0 instead of calling back directly; its
	 * completion arrives in onCommandCompleted, which does the notifying. With resource still null
	 * nothing is sent here, and a load that is still running notifies the new subscriber from
	 * deliverResult instead.
	 */
	void fireDelayed(CacheEntry entry) {
		if(entry.resource == null) {	// 리소스 loading이 실패한 경우
			if(AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_RES, "fireDelayed No Resource");
			return;
		}
		
		DelayedCommand cmd = new DelayedCommand(0);
		cmd.setData(entry);
		cmd.setOnCommandResult(this);
		cmd.execute();
		if(AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_RES, "fireDelayed executed");
	}

	// 새로 load한 리소스를 캐시에 추가
	void cacheResource(String key, ObjResource resource) {
		// Builds a fresh entry with no listeners and marks it loaded; put replaces any entry under
		// the key, including one whose AsyncTask is still running, and that task then notifies
		// only the subscribers it already holds.
		CacheEntry entry = new CacheEntry(resource.getObjInfo().getObjId(), resource.getResType(), null);
		entry.resource = resource;
		entry.loaded = true;
		
		cache.put(key, entry);
		refreshCache(entry);
	}
	
	// assets에 최신 버전의 리소스 파일이 있으면 다운로드 없이 복사하고, 없으면 서버에서 다운로드
	boolean downloadResourceFiles(Context context, RawDataBase rawData) {
		// Each of the three files in turn comes from assets when isAssetNewer says so, otherwise
		// from its URL. The first failure returns false, and files already written stay on disk.
		// All three are fetched whatever the resource type.
		String srcFile, dstFile;
		
		// InfoFile 다운로드
		srcFile = AppUtils.getObjResFilenameInAssets(context, rawData.getResType(), 
				rawData.getObjId(), ResourceType.Info);
		dstFile = AppUtils.getObjResFilename(context, rawData.getResType(), 
				rawData.getObjId(), ResourceType.Info);
		if(isAssetNewer(srcFile, dstFile)) {
			if(!copyAssetToFile(context, srcFile, dstFile))
				return false;
		}
		else if(!FileUtils.downloadUrl(rawData.getInfoUrl(), dstFile, null))
			return false;
		
		// ScenarioFile 다운로드
		srcFile = AppUtils.getObjResFilenameInAssets(context, rawData.getResType(), 
				rawData.getObjId(), ResourceType.Scenario);
		dstFile = AppUtils.getObjResFilename(context, rawData.getResType(), rawData.getObjId(), ResourceType.Scenario); 
		if(isAssetNewer(srcFile, dstFile)) {
			if(!copyAssetToFile(context, srcFile, dstFile))
				return false;
		}
		else if(!FileUtils.downloadUrl(rawData.getScenarioUrl(), 
				dstFile, null))
			return false;

		// MediaFile 다운로드
		srcFile = AppUtils.getObjResFilenameInAssets(context, rawData.getResType(), 
				rawData.getObjId(), ResourceType.Media);
		dstFile = AppUtils.getObjResFilename(context, rawData.getResType(), rawData.getObjId(), ResourceType.Media); 
		if(isAssetNewer(srcFile, dstFile)) {
			if(!copyAssetToFile(context, srcFile, dstFile))
				return false;
		}
		else if(!FileUtils.downloadUrl(rawData.getZipUrl(), dstFile, null))
			return false;
		
		return true;
	}
	
	boolean copyAssetToFile(Context context, String srcFilename, String dstFilename) {	// src : assetsFilename, dst : outputFilename
		// Returns false if any step throws, including a missing asset; the destination's parent
		// directory is created first so the copy can open the file.
		boolean result = false;
		InputStream is = null;
		
		try {
			FileUtils.makeDirectory(FileUtils.extractFilePath(dstFilename));
			is = context.getAssets().open(srcFilename);
			File dstFile = new File(dstFilename);
			result = FileUtils.copy(is, dstFile);
			is = null;	// 복사가 끝난 경우는 여기서 닫지 않음
		} catch(Throwable e) {
			e.printStackTrace();
		}
		
		// Closes the asset stream only when an exception left is set; after a finished copy is is
		// null.
		FileUtils.safeCloseInputStream(is);
		return result;
	}
	
	/**
	 * Compares the asset name with the last path segment of dstFile as plain strings. For "b.dat"
	 * against "/x/y/a.dat" it compares "b.dat" with "a.dat", gets a positive value and returns
	 * true; equal names also return true. A null asset name returns false, which sends the caller
	 * to the download URL.
	 */
	boolean isAssetNewer(String srcFile, String dstFile) {
		if(srcFile != null) {
			dstFile = dstFile.substring(dstFile.lastIndexOf('/')+1);
			if(srcFile.compareTo(dstFile) >= 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Indexes 0, 1 and 2 are the info, scenario and media filenames as the callers build them;
	 * non-pet types read only index 2.
	 */
	boolean loadFromFiles(boolean petResLoaded, ObjResource resource, String[] resFilenames, boolean loadModelInFuture) {
		if(petResLoaded) {
			return resource.loadResource(resFilenames[0], resFilenames[1], resFilenames[2], loadModelInFuture);
		}
		else
			return resource.loadSingleResource(resFilenames[2], loadModelInFuture);
	}
	
	// 현재는 아무 작업도 하지 않음
	void refreshCache(CacheEntry entry) {
		
	}
	
	public void clearBitmapCache(String resType, String objId) {
		String key = resType + "_" + objId;
		
		CacheEntry entry = cache.get(key);
		if(entry == null) {
			return;
		}
		
		if(entry.resource == null)
			return;
	}
	
	public void clearCache(String resType, String objId) {
		// Only drops the map entry; an AsyncTask already running for it still notifies the
		// subscribers it holds.
		String key = resType + "_" + objId;
		cache.remove(key);
		if(AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_RES, "Cache Cleared : " + key);
	}
	
	public String getItemName(final String itemId) {
		// Checks nameCache, then loads the item synchronously through loadObjResource. The
		// fallback reward string is returned but not cached, so a failed lookup is tried again on
		// the next call. nameCache is shared with getPetName and keyed by bare ID.
		String itemName = nameCache.get(itemId);
		if(itemName == null) {
			Context context = AppEnvironment.getInstance().getContext();
			
			ItemInfo itemInfo = loadItemInfo(context, itemId);
			if(itemInfo == null) {
				itemName = context.getString(R.string.achievement_reward_item);
			} else {
				itemName = itemInfo.getName(); 
				
				nameCache.put(itemId, itemName);
			}
		}
		return itemName;
	}
	
	public String getLastError() {
		return lastError;
	}
	
	public String getPetName(final String petId) {
		// Same lookup as getItemName, but through the "pet" type and with the pet fallback string.
		String petName = nameCache.get(petId);
		if(petName == null) {
			Context context = AppEnvironment.getInstance().getContext();
			
			PetInfo pi = loadPetInfo(context, petId);
			if(pi == null) {
				petName = context.getString(R.string.achievement_reward_pet);
			} else {
				petName = pi.getName(); 
				
				nameCache.put(petId, petName);
			}
		}
		return petName;
	}
	
	public ItemInfo loadItemInfo(Context context, String objId) {
		ObjResource rs = loadObjResource(context, "item", objId);
		// Null when loading fails; otherwise the object info is cast to ItemInfo.
		return (rs == null) ? null : (ItemInfo) rs.getObjInfo();
	}
	
	public ObjResource loadObjResource(Context context, String resType, String objId) {
		AppLogger.writeLog(AppLogger.TAG_RES, "loadObjResource : " + objId);
		
		String key = resType + "_" + objId;
		
		CacheEntry entry = cache.get(key);
		// An entry still loading asynchronously does not count as a hit, so in that case the files
		// are read here on the calling thread.
		if(entry != null && entry.loaded && entry.resource != null) {
			AppLogger.writeLog(AppLogger.TAG_RES, "Cache Applied : " + objId);

			refreshCache(entry);
			
			return entry.resource;
		}
		
		String[] resFilenames = {
				AppUtils.getObjResFilename(context, resType, objId, ResourceType.Info),
				AppUtils.getObjResFilename(context, resType, objId, ResourceType.Scenario),
				AppUtils.getObjResFilename(context, resType, objId, ResourceType.Media),
		};
		
		ObjResource newResource = new ObjResource(resType);
		boolean petResLoaded = "pet".equals(resType);
		if(loadFromFiles(petResLoaded, newResource, resFilenames, false)) {
		} else { 
			// Unlike the asynchronous path, a failure here never downloads; it deletes the files
			// and returns null.
			newResource = null;
			if(petResLoaded) {
				// 로딩에 실패하면 리소스 파일을 삭제해서 다음에 다시 다운로드 받도록 처리
				FileUtils.deleteFile(resFilenames[0]);
				FileUtils.deleteFile(resFilenames[1]);
				FileUtils.deleteFile(resFilenames[2]);
				// Files named after the info and scenario files plus ".cache" are removed as well.
				FileUtils.deleteFile(resFilenames[0] + ".cache");
				FileUtils.deleteFile(resFilenames[1] + ".cache");
			}
			else {
				FileUtils.deleteFile(resFilenames[2]);
			}
		}
		
		if(newResource != null) {
			AppLogger.writeLog(AppLogger.TAG_RES, "Add to Cache : " + objId + ", " + newResource);
			
			// 로딩 성공한 경우, 메모리 캐시에 추가					
			cacheResource(key, newResource);
		}
		
		return newResource;
	}
	
	// 펫 액션의 첫 프레임 이미지를 가져옴
	public Bitmap loadPetImage(Context context, ObjResource res, String category, boolean needAlpha) {
		Bitmap bmp = null;
		// Uses the given resource without loading anything; frame[0] requires the action to have
		// at least one frame.
		ObjAction action = res.getObjActionByCategory(category);
		if(action != null) {
			ActionFrame[] frame = action.getFrames();
			bmp = res.getBitmapForFrame(frame[0]);
		}
		return bmp;
	}
	
	// 펫 액션의 지정한 프레임 이미지를 가져옴
	public Bitmap loadPetImage(Context context, String petId, int actionId, int frameIndex, boolean needAlpha) {
		// frameIndex must be within the action's frame array or the lookup throws
		// ArrayIndexOutOfBoundsException; a missing resource or action returns null.
		ObjResource res = loadObjResource(context, "pet", petId);
		if(res != null) {
			ObjAction action = res.getObjActionById(actionId);
			if(action != null) {
				ActionFrame[] frame = action.getFrames();
				return res.getBitmapForFrame(frame[frameIndex]);
			}
		}
		return null;
	}

	// 펫 액션의 첫 프레임 이미지를 가져옴
	public Bitmap loadPetImage(Context context, String petId, String category, boolean needAlpha) {
		// Loads synchronously like loadPetInfo, then takes frame 0 of the action found for the
		// category.
		ObjResource res = loadObjResource(context, "pet", petId);
		if(res != null) {
			ObjAction action = res.getObjActionByCategory(category);
			if(action != null) {
				ActionFrame[] frame = action.getFrames();
				return res.getBitmapForFrame(frame[0]);
			}
		}
		return null;
	}
	
	public PetInfo loadPetInfo(Context context, String objId) {
		ObjResource rs = loadObjResource(context, "pet", objId);
		return (rs == null) ? null : (PetInfo) rs.getObjInfo();
	}
	
	// 지연 실행이 끝나면 캐시된 Resource를 통보
	@Override
	public void onCommandCompleted(Command command) {
		if(AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_RES, "fireDelayed onCommandCompleted");
		
		// The data is the CacheEntry set by fireDelayed; subscribers already notified, for example
		// by deliverResult, are skipped, so each callback fires at most once.
		CacheEntry entry = (CacheEntry) command.getData();
		
		// 아직 통보받지 않은 Listener들에게 리소스를 보냄		
		int count = entry.listeners.size();
		for(int i=0; i<count; i++) {
			ResultSubscriber subscriber = entry.listeners.get(i);
			if(subscriber.notified)	//이미 통보를 받은 경우는 통보 호출하지 않음
				continue;
			
			subscriber.notified = true;
			subscriber.callback.onObjResourceResult(entry.resource);
		}
	}	

	// 다 사용한 Resource를 Cache에 반납
	public void releaseObjResource(String res_type, String obj_id, ResourceCallback callback) {
		String key = res_type + "_" + obj_id;
		if(AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_RES, "releaseObjResource : " + key);

		//먼저 캐시에 Entry가 있는지 확인
		CacheEntry entry = cache.get(key);
		if(entry == null) {	// 캐시도 없다 - 잘못 사용한 것으로 무시하면 됨
			return;
		}
		
		// 먼저 리스너를 제거하고
		int count = entry.listeners.size();
		for(int i=0; i<count; i++) {
			final ResultSubscriber subscriber = entry.listeners.get(i);
			// Matches by reference and removes only the first subscriber with this callback; the
			// loop breaks right after removing, so the shortened list is never indexed past its
			// end. The entry stays cached even with no listeners left.
			if(callback == subscriber.callback) {
				entry.listeners.remove(i);
				if(AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_RES, "Cache Listener Removed : " + key);
				break;
			}
		}
		
		refreshCache(entry);
	}
	
	// Resource를 요청하고, 준비되면 Callback으로 통보
	public void requestObjResource(Context context, String res_type, String obj_id, ResourceCallback callback) {
		// For example, type "pet" and ID "abc" give the key "pet_abc".
		String key = res_type + "_" + obj_id;
		if(AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_RES, "requestObjResource : " + key);

		//먼저 캐시에 Entry가 있는지 확인
		CacheEntry entry = cache.get(key);
		if(entry == null) {	// 캐시에 없다
			if(AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_RES, "Resource cache hit failed");
			
			// 새로 Entry를 캐시에 추가해서 Listener를 등록
			ResultSubscriber subscriber = new ResultSubscriber(callback);
			entry = new CacheEntry(obj_id, res_type, subscriber);
			// The entry goes into the map before start, so a second request for the same key
			// during loading joins this entry instead of starting another load.
			cache.put(key, entry);
			
			// 리소스 읽기 시작
			entry.start(context);
		}
		else {	// 캐시에 있다!
			if(AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_RES, "Resource cache hit!!");
			
			// 기존 Entry에 Listener를 추가
			ResultSubscriber subscriber = new ResultSubscriber(callback);
			entry.listeners.add(subscriber);
			subscriber.notified = false;	//새 listener는 아직 통보받지 않은 상태
			
			// 이미 로딩된 리소스가 있으면 지연 실행으로 통보 (로딩 중이면 로딩이 끝날 때 통보됨)
			fireDelayed(entry);
		}
	}
	
	public void setLastError(String lastError) {
		this.lastError = lastError;
	}
}
