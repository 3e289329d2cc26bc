/*
 * Wraps org.json access so that lookups return caller defaults or null instead of throwing. It
 * also parses "x,y" strings into points, loads a JSON object from an entry inside a zip file, and
 * edits JSONArrays. Most of the insert and remove helpers return a new array and leave the source
 * untouched; insertJSONObjectToArray instead shifts elements in place. Errors are swallowed or
 * printed to the stack trace, so callers must check for null results.
 */
package app.util;

import android.graphics.Point;
import android.graphics.PointF;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
  /**
   * Returns the index of the first element equal to str, or -1 for a null array or no match; str
   * must be non-null because equals is called on it.
   */
  public static int findString (JSONArray array, String str)
  {
    int result = -1;
    
    if (array == null)
      return result;
    
    int size = array.length();
    for (int i=0;i<size;i++)
    {
      String cur = getJsonString (array, i);
      if (str.equals(cur))
      {
        result = i;
        break;
      }
    }
    
    return result;
  }
  
  
  /**
   * Null when the name is missing or its value is not an array.
   */
  public static JSONArray getJsonArray (JSONObject object, String name)
  {
    JSONArray array = null;
    try
    {
      array = object.getJSONArray (name);
    }
    catch (JSONException e)
    {
    }
    return array;
  }
  
  /**
   * Both a missing name and an explicit JSON null give defValue, because isNull covers both cases;
   * a value that cannot be read as a number also gives defValue.
   */
  public static double getJsonDouble (JSONObject object, String name, double defValue)
  {
    double result = defValue;
    
    if (!object.isNull (name))
    {
      try
      {
        result = object.getDouble (name);
      }
      catch (JSONException e)
      {
      }
    }
    return result;
  }
  
  /**
   * Reads as double and narrows, so a large or precise value loses precision in the float.
   */
  public static float getJsonFloat (JSONObject object, String name, float defValue)
  {
    double result = getJsonDouble (object, name, defValue);
    return (float) result;
  }
  
  public static int getJsonInt (JSONObject object, String name, int defValue)
  {
    int result = defValue;
    
    if (!object.isNull (name))
    {
      try
      {
        result = object.getInt (name);
      }
      catch (JSONException e)
      {
      }
    }
    return result;
  }
  
  public static long getJsonLong (JSONObject object, String name, long defValue)
  {
    long result = defValue;
    
    if (!object.isNull (name))
    {
      try
      {
        result = object.getLong (name);
      }
      catch (JSONException e)
      {
      }
    }
    return result;
  }
  
  public static JSONObject getJsonObject (JSONArray array, int posi)
  {
    JSONObject object = null;
    try
    {
      object = array.getJSONObject (posi);
    }
    catch (JSONException e)
    {
    }
    return object;
  }
  
  public static JSONObject getJsonObject (JSONObject object, String name)
  {
    JSONObject result = null;
    
    try
    {
      result = object.getJSONObject (name);
    }
    catch (JSONException e)
    {
    }
    
    return result;
  }
  
  /**
   * Expects text like "12,34", giving Point(12, 34). Parts after the second are ignored, so
   * "1,2,3" gives (1,2); "5" throws JSONException. Non-integer parts such as " 34" with a space
   * throw NumberFormatException, which this overload does not catch.
   */
  public static Point getJsonPoint (JSONObject json, String name) throws JSONException
  {
    String str = json.getString (name);
    
    if (StringUtil.isEmpty (str))
      throw new JSONException ("Invalid JSON Format");
    
    String[] strArray = str.split (",");
    if (strArray.length < 2)
      throw new JSONException ("Invalid JSON Format");
    
    int x = Integer.valueOf (strArray[0]);
    int y = Integer.valueOf (strArray[1]);
    
    return new Point (x, y);
  }
  
  /**
   * Returns defPoint on a missing name, bad format or a number that cannot be parsed.
   */
  public static Point getJsonPoint (JSONObject json, String name, Point defPoint)
  {
    Point result = defPoint;
    
    try
    {
      result = getJsonPoint (json, name);
    }
    catch (JSONException e)
    {
    }
    catch (NumberFormatException e)
    {
    }
    
    return result;
  }
  
  /**
   * Same "x,y" rules as getJsonPoint, but parts are parsed as floats, so "1.5,2" gives (1.5, 2.0).
   */
  public static PointF getJsonPointF (JSONObject json, String name) throws JSONException
  {
    String str = json.getString (name);
    
    if (StringUtil.isEmpty (str))
      throw new JSONException ("Invalid JSON Format");
    
    String[] strArray = str.split (",");
    if (strArray.length < 2)
      throw new JSONException ("Invalid JSON Format");
    
    float x = Float.valueOf (strArray[0]);
    float y = Float.valueOf (strArray[1]);
    
    return new PointF (x, y);
  }
  
  public static PointF getJsonPointF (JSONObject json, String name, PointF defPoint)
  {
    PointF result = defPoint;
    
    try
    {
      result = getJsonPointF (json, name);
    }
    catch (JSONException e)
    {
    }
    catch (NumberFormatException e)
    {
    }
    
    return result;
  }
  
  public static String getJsonString (JSONArray array, int posi)
  {
    String str = null;
    try
    {
      str = array.getString (posi);
    }
    catch (JSONException e)
    {
    }
    return str;
  }
  
  public static String getJsonString (JSONObject object, String name)
  {
    return getJsonString (object, name, null);
  }
  
  
  
  /**
   * A missing name or JSON null yields defValue rather than the text "null".
   */
  public static String getJsonString (JSONObject object, String name, String defValue)
  {
    String result = defValue;
    
    if (!object.isNull (name))
    {
      try
      {
        result = object.getString (name);
      }
      catch (JSONException e)
      {
      }
    }
    
    return result;
  }
  
  /**
   * Null for null, empty or unparseable input.
   */
  public static JSONObject parseJSONString (String str)
  {
    JSONObject json = null;
    
    if ((str != null) && (str.length() != 0))
    {
      try
      {
        json = new JSONObject (str);
      }
      catch (JSONException e)
      {
        // Do Nothing;
      }
    }
    
    return json;
  }
  
  /**
   * Opens the zip by path, delegates to the ZipFile overload, and closes the zip whether or not
   * parsing succeeded; any failure yields null.
   */
  public static JSONObject parseJSONStringFromZipFile (String fileName, String jsonFileName)
  {
    JSONObject json = null;
    
    ZipFile zipFile = null;
    try
    {
      zipFile = new ZipFile (fileName);
      
      json = parseJSONStringFromZipFile (zipFile, jsonFileName);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    
    if (zipFile != null)
    {
      try
      {
        zipFile.close();
      }
      catch (Throwable e)
      {
      }
    }
    
    return json;
  }
  
  /**
   * Reads the whole entry into a buffer sized from the entry's declared size, decodes it as UTF-8
   * and parses it; a missing entry or any error gives null.
   */
  public static JSONObject parseJSONStringFromZipFile (ZipFile zipFile, String jsonFileName)
  {
    JSONObject json = null;
    
    InputStream is = null;
    ZipEntry entry = null;
    
    try
    {
      entry = zipFile.getEntry (jsonFileName);
      if (entry == null)
        throw new IOException ("Invalid Zip File Format");
      
      is = zipFile.getInputStream (entry);
      
      int fileSize = (int) entry.getSize();
      byte[] readBytes = new byte[fileSize];
      
      int readBytesCount = 0;
      
      // A single read call may return fewer bytes than asked for, so the loop keeps reading until
      // the buffer is full.
      while (readBytesCount < fileSize)
      {
        int readBytesNum = is.read (readBytes, readBytesCount, fileSize - readBytesCount);
        
        readBytesCount += readBytesNum;
      }
      
      String jsonString = new String (readBytes, "utf-8");
      
      json = new JSONObject (jsonString);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    
    // Runs on both success and failure, so the entry stream is closed either way.
    FileUtils.safeCloseInputStream (is);
    
    return json;
  }
  
  /**
   * Builds a copy with obj placed before position index. For src [a,b], index 1 gives [a,obj,b],
   * and index 2 (equal to size) appends it, giving [a,b,obj].
   */
  public static JSONArray insertJSONObject (JSONArray src, int index, JSONObject obj)
  {
    JSONArray result = new JSONArray();
    
    int size = src.length();
    for (int i=0;i<size;i++)
    {
      if (i == index)
        result.put (obj);
      
      JSONObject curObj = getJsonObject (src, i);
      result.put (curObj);
    }
    
    // The loop never reaches i == size, so appending at the end is handled here.
    if (index == size)
      result.put (obj);
    
    return result;
  }
  
  /**
   * Edits jsonArray in place. pos is capped at the length, and elements are shifted up one slot
   * from the end backwards so none is overwritten before it moves. With size 3 and pos 1, slots 2
   * and 1 move to 3 and 2, then item goes into slot 1.
   */
  public static void insertJSONObjectToArray(final JSONArray jsonArray, final JSONObject item, final int posi)
  {
    int pos = posi;
    int size = jsonArray.length();
    
    if (pos > size)
    {
      pos = size;
    }
  
    try
    {
      for(int i = size - 1; i >= pos; i--)
      {
        jsonArray.put(i + 1, jsonArray.get(i));
      }
      jsonArray.put(pos, item);
    }
    catch(JSONException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Same placement rules as insertJSONObject, for string elements.
   */
  public static JSONArray insertJSONString (JSONArray src, int index, String str)
  {
    JSONArray result = new JSONArray();
    
    int size = src.length();
    for (int i=0;i<size;i++)
    {
      if (i == index)
        result.put (str);
      
      String curStr = getJsonString (src, i);
      result.put (curStr);
    }
    
    if (index == size)
      result.put (str);
    
    return result;
  }
  
  /**
   * Returns the first object whose key holds a value equal to value. The scan stops at the first
   * element that cannot be read as an object, so matches after it are not found.
   */
  public static JSONObject findJSONObject (JSONArray array, String key, String value)
  {
    JSONObject result = null;
    
    int length = array.length ();
    for (int i=0;i<length;i++)
    {
      try
      {
        JSONObject curItem = array.getJSONObject (i);
        if (curItem.has (key))
        {
          String curValue = curItem.getString (key);
          if (value.equals (curValue))
          {
            result = curItem;
            break;
          }
        }
      }
      catch (JSONException e)
      {
        break;
      }
    }
    
    return result;
  }
  
  /**
   * Index form of findJSONObject with the same stopping rule; -1 when nothing matches.
   */
  public static int findJSONObjectIndex (JSONArray array, String key, String value)
  {
    int result = -1;
    
    int length = array.length ();
    for (int i=0;i<length;i++)
    {
      try
      {
        JSONObject curItem = array.getJSONObject (i);
        if (curItem.has (key))
        {
          String curValue = curItem.getString (key);
          if (value.equals (curValue))
          {
            result = i;
            break;
          }
        }
      }
      catch (JSONException e)
      {
        break;
      }
    }
    
    return result;
  }
  
  /**
   * Returns a copy without the element at index; an index outside 0..size-1 gives a copy of every
   * element.
   */
  public static JSONArray removeJSONObject (JSONArray src, int index)
  {
    JSONArray result = new JSONArray();
    
    int size = src.length();
    for (int i=0;i<size;i++)
    {
      if (i != index)
      {
        JSONObject obj = getJsonObject (src, i);
        result.put (obj);
      }
    }
    
    return result;
  }
  
  /**
   * String version of removeJSONObject with the same index rules.
   */
  public static JSONArray removeString (JSONArray src, int index)
  {
    JSONArray result = new JSONArray();
    
    int size = src.length();
    for (int i=0;i<size;i++)
    {
      if (i != index)
      {
        String str = getJsonString (src, i);
        result.put (str);
      }
    }
    
    return result;
  }
}
