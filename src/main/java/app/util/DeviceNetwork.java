/*
 * Reads device identity and connectivity state from Android system services. getDeviceId tries the
 * telephony ID and falls back to the secure ANDROID_ID setting. The connectivity checks ask
 * ConnectivityManager and count a network as up when it is connected or still connecting.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceNetwork
{
  /**
   * Exceptions from either source are swallowed, so the result can be null when both fail.
   */
  public static String getDeviceId (Context context)
  {
    String result = null;
    
    try
    {
      TelephonyManager telManager = (TelephonyManager)context.getSystemService (Context.TELEPHONY_SERVICE);
      result = telManager.getDeviceId ();
    }
    catch (Exception e)
    {
    
    }
  
    // Falls back to ANDROID_ID only when the telephony lookup gave no value or threw.
    if (result == null)
    {
      try
      {
        ContentResolver contentResolver = context.getContentResolver();
        result = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
      }
      catch (Exception e)
      {
      
      }
    }
    
    return result;
  }
  
  /**
   * True when Wi-Fi is neither connected nor connecting, even if another network is up.
   */
  public static boolean hasNoWifi (Context context)
  {
    return !isNetworkConnected (context, ConnectivityManager.TYPE_WIFI);
  }
  
  /**
   * Counts WiMAX as well as mobile data, so either one being up gives true.
   */
  public static boolean is3GConnected (Context context)
  {
    boolean result = isNetworkConnected (context, ConnectivityManager.TYPE_MOBILE);
    
    if (result == false)
      result = isNetworkConnected (context, ConnectivityManager.TYPE_WIMAX);
    
    return result;
  }
  
  /**
   * True if any listed network is connected or connecting; a missing manager or null list gives
   * false.
   */
  public static boolean isInternetConnected (Context context)
  {
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService (Context.CONNECTIVITY_SERVICE);
    if (cm == null)
    {
      return false;
    }
    else
    {
      NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
      if (networkInfos != null)
      {
        for (NetworkInfo eachNetworkInfo : networkInfos)
        {
          if (eachNetworkInfo.isConnectedOrConnecting ())
            return true;
        }
        return false;
      }
      else
      {
        return false;
      }
    }
  }
  
  /**
   * A type with no NetworkInfo on this device counts as not connected.
   */
  public static boolean isNetworkConnected (Context context, int type)
  {
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService (Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getNetworkInfo (type);
    if (info == null)
      return false;
    return info.isConnectedOrConnecting ();
  }
  
}
