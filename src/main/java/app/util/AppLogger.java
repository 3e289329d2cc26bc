/*
 * Writes debug logs through android.util.Log under one process-wide state: an on/off switch, a
 * default tag, an optional broadcast Intent and a Context. init sets the tag and switch,
 * setBroadCastIntent turns mirroring on or off, and writeLog(tag, log) then sends each line both
 * to Logcat and as a broadcast. Broadcasting needs both the Intent and the Context, so
 * init(Context, …) must have run as well.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AppLogger
{
  /**
   * Default tag for writeLog(String); init replaces it with the package name or a given tag.
   */
  static String logTag = "Logger";
  
  public static boolean canLog = true;
  
  public static Intent broadCastIntent = null;
  
  /**
   * Only init(Context, boolean) sets this; writeLog(tag, log) broadcasts only when it is non-null.
   */
  public static Context context;
  
  public static String TAG_LIFECYCLE = "MyPet_LifeCycle";
  public static String TAG_COMM = "MyPet_Comm";
  public static String TAG_PET = "MyPet_Pet";
  public static String TAG_GOOGLE = "MyPet_Google";
  public static String TAG_RES = "MyPet_Res";
  public static String TAG_CACHE = "MyPet_Cache";
  public static String TAG_IAB = "MyPet_IAB";
  public static String TAG_SNS = "MyPet_SNS";
  public static String TAG_EVENT = "MyPet_Event";
  public static String TAG_CMD = "MyPet_CMD";
  public static String TAG_STATE = "MyPet_State";
  public static String TAG_STREET = "MyPet_Street";
  public static String TAG_TEMP = "MyPet_TEMP";
  public static String TAG_RECOVER = "MyPet_Recover";
  public static String TAG_HEART = "MyPet_Heart";
  public static String TAG_TOUCH = "MyPet_Touch";
  public static String TAG_CHANCE = "MyPet_Chance";
  public static String TAG_SPEECH = "MyPet_Speech";
  public static String TAG_DECO = "MyPet_Deco";
  public static String TAG_AD = "MyPet_Ad";
  public static String TAG_GAME = "MyPet_Game";
  public static String TAG_PHOTO = "MyPet_Photo";  
  
  /**
   * Checks only the Intent; writeLog also needs context before it sends anything.
   */
  public static boolean canBroadcast ()
  {
    return broadCastIntent != null;
  }
  
  public static void init (Context context, boolean canLog)
  {
    logTag = context.getPackageName ();
    AppLogger.context = context;
    AppLogger.canLog = canLog;
  }
  
  /**
   * Leaves context unchanged, so after only this overload no broadcasts are sent.
   */
  public static void init (String tag, boolean canLog)
  {
    logTag = tag;
    AppLogger.canLog = canLog;
  }
  
  /**
   * A null action switches broadcasting off; any other action builds a fresh Intent carrying that
   * action.
   */
  public static void setBroadCastIntent (String action)
  {
    if (action == null)
    {
      broadCastIntent = null;
    }
    else
    {
      Intent intent = new Intent ();
      intent.setAction (action);
      broadCastIntent = intent;
    }
  }
  
  /**
   * Logs one "key : value" line per entry; a nested Bundle logs "key : " and then its own entries,
   * one level deeper, with no indent.
   */
  public static void writeBundleLog (String tag, Bundle bundle)
  {
    if (canLog == false)
      return;
    
    if (bundle == null)
    {
      writeLog (tag, "Null Bundle");
    }
    else
    {
      for (String key : bundle.keySet())
      {
        Object value = bundle.get(key);
  
        if (value instanceof Bundle)
        {
          writeLog (tag, key + " : ");
          writeBundleLog (tag, (Bundle)value);
        }
        else
        {
          writeLog (tag, key + " : " + String.valueOf (value));
        }
      }
    }
  }
  
  /**
   * Uses the shared logTag and never broadcasts, unlike the two-argument overload.
   */
  public static void writeLog (String log)
  {
    if (canLog == false)
      return;
    
    Log.d (logTag, log);
  }
  
  public static void writeLog (String tag, String log)
  {
    if (canLog == false)
      return;
    
    Log.d (tag, log);
    
    if (broadCastIntent != null && context != null)
    {
      // The same Intent object is reused for every line, so these extras overwrite the previous
      // line's values before each send.
      broadCastIntent.putExtra ("tag", tag);
      broadCastIntent.putExtra ("log", log);
      context.sendBroadcast (broadCastIntent);
    }
  }
}
