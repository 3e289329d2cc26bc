/*
 * Stores app values in two SharedPreferences files, "Default" and "Config", and keeps two rotating
 * file copies of each. Before every change, the older copy ("__" prefix) is deleted and the newer
 * copy ("_" prefix) is moved into its place. The change is then committed, and the main XML is
 * copied to the newer slot. initPref must run first: it builds every filename these steps use and,
 * when a main XML is empty or cannot be parsed, restores it from the older copy. The numeric and
 * string setters skip all of this when the stored value is already equal.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class PrefsStore
{
  public static final String DEF_PREF_NAME = "Default";
  public static final String CONFIG_PREF_NAME = "Config";
  
  /**
   * The six filename fields are set only by initPref and are null until then.
   */
  public static String configFilename;
  public static String configBackupFilename;
  public static String configPrevBackupFilename;
  public static String prefFilename;
  public static String prefBackupFilename;
  public static String prefPrevBackupFilename;
  
  /**
   * Treats a zero-size file or any failure of a full DOM parse as invalid.
   */
  static boolean isXmlValid (String filename)
  {
    boolean result = false;
  
    if (FileUtils.getFileSize (filename) == 0)
    {
      if (AppLogger.canLog)
        AppLogger.writeLog (AppLogger.TAG_RECOVER, "XML Size 0 : " + filename);
      
      return false;
    }
    
    try
    {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      dBuilder.parse (new File(filename));
      result = true;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      
      if (AppLogger.canLog)
        AppLogger.writeLog (AppLogger.TAG_RECOVER, "XML Parse Error : " + filename);
    }
    
    return result;
  }
  
  /**
   * Clears the Default prefs with apply, so the write happens in the background, then deletes both
   * of its copies; Config and its copies stay untouched.
   */
  public static void clearAll (Context context)
  {
    SharedPreferences.Editor editor = getPref (context, DEF_PREF_NAME).edit ();
    editor.clear ();
    editor.apply ();
    
    FileUtils.deleteFile (prefBackupFilename);
    FileUtils.deleteFile (prefPrevBackupFilename);
  }
  
  public static boolean getBoolValue (Context context, String key, boolean defValue)
  {
    SharedPreferences pref = getPref (context, DEF_PREF_NAME);
    
    return pref.getBoolean (key, defValue);
  }
  
  public static boolean getConfigBool (Context context, String key, boolean defValue)
  {
    SharedPreferences pref = getPref (context, CONFIG_PREF_NAME);
    
    return pref.getBoolean (key, defValue);
  }
  
  public static float getConfigFloat (Context context, String key, float defValue)
  {
    SharedPreferences pref = getPref (context, CONFIG_PREF_NAME);
    
    return pref.getFloat (key, defValue);
  }
  
  public static long getConfigLong (Context context, String key, long defValue)
  {
    SharedPreferences pref = getPref (context, CONFIG_PREF_NAME);
    
    return pref.getLong (key, defValue);
  }
  
  public static String getConfigString (Context context, String key, String defValue)
  {
    SharedPreferences pref = getPref (context, CONFIG_PREF_NAME);
    
    return pref.getString (key, defValue);
  }
  
  public static float getFloatValue (Context context, String key, float defValue)
  {
    SharedPreferences pref = getPref (context, DEF_PREF_NAME);
    
    return pref.getFloat (key, defValue);
  }
  
  public static int getIntValue (Context context, String key, int defValue)
  {
    SharedPreferences pref = getPref (context, DEF_PREF_NAME);
    
    return pref.getInt (key, defValue);
  }
  
  public static long getLongValue (Context context, String key, long defValue)
  {
    SharedPreferences pref = getPref (context, DEF_PREF_NAME);
    
    return pref.getLong (key, defValue);
  }
  
  /**
   * Every accessor opens its file through here, with multi-process mode added to private mode.
   */
  public static SharedPreferences getPref (Context context, String type)
  {
    return context.getSharedPreferences (type, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
  }
  
  public static String getStrValue (Context context, String key, String defValue)
  {
    SharedPreferences pref = getPref (context, DEF_PREF_NAME);
    
    return pref.getString (key, defValue);
  }
  
  /**
   * Derives the prefs folder from the files folder: "/data/data/pkg/files" is cut at its last
   * slash and becomes "/data/data/pkg/shared_prefs/". Restoring moves the "__" copy into place,
   * not the "_" copy.
   */
  public static void initPref (Context context)
  {
    String rootDir = context.getFilesDir ().toString ();
    
    int pos = rootDir.lastIndexOf ('/');
    String sharedPrefsDir = rootDir.substring (0, pos) + "/shared_prefs/";
    
    configFilename = sharedPrefsDir + CONFIG_PREF_NAME + ".xml";
    configBackupFilename = sharedPrefsDir + "_" + CONFIG_PREF_NAME + ".xml";
    configPrevBackupFilename = sharedPrefsDir + "__" + CONFIG_PREF_NAME + ".xml";
    
    prefFilename = sharedPrefsDir + DEF_PREF_NAME + ".xml";
    prefBackupFilename = sharedPrefsDir + "_" + DEF_PREF_NAME + ".xml";
    prefPrevBackupFilename = sharedPrefsDir + "__" + DEF_PREF_NAME + ".xml";
    
    if (isXmlValid (configFilename) == false)
    {
      if (AppLogger.canLog)
        AppLogger.writeLog (AppLogger.TAG_RECOVER, "Recover Pref : " + configFilename);
  
      FileUtils.deleteFile (configFilename);
      FileUtils.move (configPrevBackupFilename, configFilename);
    }
  
    if (isXmlValid (prefFilename) == false)
    {
      if (AppLogger.canLog)
        AppLogger.writeLog (AppLogger.TAG_RECOVER, "Recover Pref : " + prefFilename);
    
      FileUtils.deleteFile (prefFilename);
      FileUtils.move (prefPrevBackupFilename, prefFilename);
    }
  }
  
  /**
   * Rotates the Config copies, removes the key with a synchronous commit, then copies the updated
   * file into the "_" slot.
   */
  public static void removeConfigValue (Context context, String key)
  {
    FileUtils.deleteFile (configPrevBackupFilename);
    FileUtils.move (configBackupFilename, configPrevBackupFilename);
    
    SharedPreferences.Editor editor = getPref (context, CONFIG_PREF_NAME).edit ();
    editor.remove (key);
    // commit writes synchronously, so the file is complete on disk before the copy below runs.
    editor.commit ();
  
    FileUtils.copy (configFilename, configBackupFilename);
  }
  
  /**
   * Same rotation as removeConfigValue, applied to the Default prefs and their copies.
   */
  public static void removeValue (Context context, String key)
  {
    FileUtils.deleteFile (prefPrevBackupFilename);
    FileUtils.move (prefBackupFilename, prefPrevBackupFilename);
    
    SharedPreferences.Editor editor = getPref (context, DEF_PREF_NAME).edit ();
    editor.remove (key);
    editor.commit ();
  
    FileUtils.copy (prefFilename, prefBackupFilename);
  }
  
  /**
   * Writes every time, with no check against the current value.
   */
  public static void setBoolValue (Context context, String key, boolean value)
  {
    FileUtils.deleteFile (prefPrevBackupFilename);
    FileUtils.move (prefBackupFilename, prefPrevBackupFilename);
  
    SharedPreferences.Editor editor = getPref (context, DEF_PREF_NAME).edit();
    editor.putBoolean (key, value);
    editor.commit ();
    
    FileUtils.copy (prefFilename, prefBackupFilename);
  }
  
  /**
   * Like setBoolValue, it always writes, here to Config.
   */
  public static void setConfigBool (Context context, String key, boolean value)
  {
    FileUtils.deleteFile (configPrevBackupFilename);
    FileUtils.move (configBackupFilename, configPrevBackupFilename);
  
    SharedPreferences.Editor editor = getPref (context, CONFIG_PREF_NAME).edit ();
    editor.putBoolean (key, value);
    editor.commit ();
    
    FileUtils.copy (configFilename, configBackupFilename);
  }
  
  /**
   * The old value is read with the sentinel -999999.0 as its default, so a missing key compares
   * unequal to most inputs. When old and new are equal, the rotation and write are skipped; for
   * example, storing 2.5 over 2.5 changes no file.
   */
  public static void setConfigFloat (Context context, String key, float value)
  {
    float oldValue = getConfigFloat (context, key, -999999.0f);
    if (oldValue == value)
      return;
    
    FileUtils.deleteFile (configPrevBackupFilename);
    FileUtils.move (configBackupFilename, configPrevBackupFilename);
    
    SharedPreferences.Editor editor = getPref (context, CONFIG_PREF_NAME).edit ();
    editor.putFloat (key, value);
    editor.commit ();
    
    FileUtils.copy (configFilename, configBackupFilename);
  }
  
  /**
   * Same skip rule as setConfigFloat, with -999999 as the long sentinel.
   */
  public static void setConfigLong (Context context, String key, long value)
  {
    long oldValue = getConfigLong (context, key, -999999);
    if (oldValue == value)
      return;
  
    FileUtils.deleteFile (configPrevBackupFilename);
    FileUtils.move (configBackupFilename, configPrevBackupFilename);
    
    SharedPreferences.Editor editor = getPref (context, CONFIG_PREF_NAME).edit ();
    editor.putLong (key, value);
    editor.commit ();
    
    FileUtils.copy (configFilename, configBackupFilename);
  }
  
  /**
   * A null value skips the equality check and always writes; storing null in SharedPreferences
   * removes the key.
   */
  public static void setConfigString (Context context, String key, String value)
  {
    if (value != null)
    {
      String oldValue = getConfigString (context, key, "--------");
      if (value.equals (oldValue))
        return;
    }
    
    FileUtils.deleteFile (configPrevBackupFilename);
    FileUtils.move (configBackupFilename, configPrevBackupFilename);
  
    SharedPreferences.Editor editor = getPref (context, CONFIG_PREF_NAME).edit ();
    editor.putString (key, value);
    editor.commit ();
    
    FileUtils.copy (configFilename, configBackupFilename);
  }
  
  /**
   * Default prefs version of setConfigFloat's skip-if-equal check.
   */
  public static void setFloatValue (Context context, String key, float value)
  {
    float oldValue = getFloatValue (context, key, -999999.0f);
    if (oldValue == value)
      return;
    
    FileUtils.deleteFile (prefPrevBackupFilename);
    FileUtils.move (prefBackupFilename, prefPrevBackupFilename);
  
    SharedPreferences.Editor editor = getPref (context, DEF_PREF_NAME).edit ();
    editor.putFloat (key, value);
    editor.commit ();
  
    FileUtils.copy (prefFilename, prefBackupFilename);
  }
  
  /**
   * The sentinel -999999 marks a missing key, so an equal stored int skips the write and the copy
   * rotation.
   */
  public static void setIntValue (Context context, String key, int value)
  {
    int oldValue = getIntValue (context, key, -999999);
    if (oldValue == value)
      return;
    
    FileUtils.deleteFile (prefPrevBackupFilename);
    FileUtils.move (prefBackupFilename, prefPrevBackupFilename);
  
    SharedPreferences.Editor editor = getPref (context, DEF_PREF_NAME).edit ();
    editor.putInt (key, value);
    editor.commit ();
    
    FileUtils.copy (prefFilename, prefBackupFilename);
  }
  
  public static void setLongValue (Context context, String key, long value)
  {
    long oldValue = getLongValue (context, key, -999999);
    if (oldValue == value)
      return;
    
    FileUtils.deleteFile (prefPrevBackupFilename);
    FileUtils.move (prefBackupFilename, prefPrevBackupFilename);
  
    SharedPreferences.Editor editor = getPref (context, DEF_PREF_NAME).edit ();
    editor.putLong (key, value);
    editor.commit ();
    
    FileUtils.copy (prefFilename, prefBackupFilename);
  }
  
  /**
   * A non-null value equal to the stored string is skipped; null always writes, which removes the
   * key.
   */
  public static void setStrValue (Context context, String key, String value)
  {
    if (value != null)
    {
      String oldValue = getStrValue (context, key, "----------");
      if (value.equals (oldValue))
      {
        return;
      }
    }
    
    FileUtils.deleteFile (prefPrevBackupFilename);
    FileUtils.move (prefBackupFilename, prefPrevBackupFilename);
  
    SharedPreferences.Editor editor = getPref (context, DEF_PREF_NAME).edit ();
    editor.putString (key, value);
    editor.commit ();
    
    FileUtils.copy (prefFilename, prefBackupFilename);
  }
  
  /**
   * Only stages the value on the caller's editor: no copy rotation and no commit happen here.
   */
  public static void setStrValue (SharedPreferences.Editor editor, String key, String value)
  {
    editor.putString (key, value);
  }
}
