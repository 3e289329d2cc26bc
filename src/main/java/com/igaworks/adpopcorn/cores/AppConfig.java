/*
 * Acts as a lazily created singleton that reads settings from the application meta data, sets up
 * the reward stores, and then runs three flows: loading and showing video ads, fetching and
 * completing client-side reward items, and batching user actions for upload. Every outgoing
 * request goes through one shared HttpRequestManager and carries a numeric request ID.
 * onNetResponseListener uses that ID to route each response back to its handler. The video state
 * in videoList and currentVideoIndex is shared by loadVideoAd, showVideoAd, the show response and
 * onVideoShown, so a load has to succeed before showVideoAd has anything to play. Actions other
 * than opening the offer wall are buffered in a preference string and sent when the buffer is
 * flushed.
 */
package com.igaworks.adpopcorn.cores;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.igaworks.adpopcorn.activity.ApVideoAdActivity;
import com.igaworks.adpopcorn.activity.dialog.DialogUtils;
import com.igaworks.adpopcorn.activity.dialog.DialogUtils.ProgressDialog;
import com.igaworks.adpopcorn.activity.dialog.VideoCampaignDialog;
import com.igaworks.adpopcorn.cores.common.APUpdateLog;
import com.igaworks.adpopcorn.cores.common.APVideoError;
import com.igaworks.adpopcorn.cores.common.CryptoUtils;
import com.igaworks.adpopcorn.cores.common.Logger;
import com.igaworks.adpopcorn.cores.common.ScreenMetrics;
import com.igaworks.adpopcorn.cores.common.SdkSettings;
import com.igaworks.adpopcorn.cores.model.APClientRewardItem;
import com.igaworks.adpopcorn.cores.model.Campaign;
import com.igaworks.adpopcorn.cores.model.NetResponse;
import com.igaworks.adpopcorn.cores.c.HttpRequestManager;
import com.igaworks.adpopcorn.cores.c.HttpRequestManager.ResponseListener;
import com.igaworks.adpopcorn.cores.parser.RewardItemParser;
import com.igaworks.adpopcorn.cores.parser.RewardResult;
import com.igaworks.adpopcorn.cores.parser.VideoParser;
import com.igaworks.adpopcorn.cores.reward.request.RewardRequestFactory;
import com.igaworks.adpopcorn.cores.reward.store.RewardCache;
import com.igaworks.adpopcorn.cores.reward.store.RewardDataStore;
import com.igaworks.adpopcorn.interfaces.IAPClientRewardCallbackListener;
import com.igaworks.adpopcorn.interfaces.IAPLoadVideoAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAPShowVideoAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAdPOPcornEventListener;
import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.impl.CommonFrameworkFactory;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.interfaces.ICommonAPCallbackListener;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides the adpopcorn api implementation.
 *
 */
public class AppConfig implements ResponseListener, IAPClientRewardCallbackListener, ICommonAPCallbackListener {

    /**
     * Listener told when the offer wall page closes, via notifyOfferWallClosed.
     */
    private IAdPOPcornEventListener offerWallListener = null;
    /**
     * Supplies errorMessage for every error toast; showVideoAd fetches it again for the new
     * context.
     */
    private SdkSettings sdkSettings;

    /**
     * Replaced by loadVideoAd and showVideoAd, so later dialogs, toasts and responses use the last
     * context passed in. Several methods cast it to Activity, and those fail quietly when it is
     * not one.
     */
    private Context context;
    /**
     * Shared requester, created on first use by whichever request method runs first; all responses
     * come back to this object.
     */
    private HttpRequestManager requester;

    /**
     * Assigned inside the constructor, so it is already non-null while the constructor is still
     * running.
     */
    private static AppConfig instance;


    /**
     * Builds the pending-reward request. It must be set up again whenever the app key, hash key or
     * usn changes.
     */
    private RewardDataStore rewardDataStore = new RewardDataStore();
    /**
     * Builds reward-completion requests; its setup needs only the app key and usn.
     */
    private RewardRequestFactory rewardRequestFactory = new RewardRequestFactory();
    /**
     * Holds the metadata parsed from the most recent pending-items response. Completion requests
     * take their keys and usn from here, not from config.
     */
    private RewardCache rewardCache = new RewardCache();

    /**
     * Set when the meta data reward type is exactly "client". requestPendingRewardItems does
     * nothing while it is false.
     */
    private boolean clientRewardEnabled = false;
    
    /**
     * Only the most recent progress dialog is tracked; each show replaces the reference.
     */
    private ProgressDialog progressDialog;
	/**
	 * Cleared in the dismiss listener before the close callback fires.
	 */
	private VideoCampaignDialog rewardDialog;
	
	/**
	 * Switches the video and action requests to staging endpoints; the reward requests use fixed
	 * URLs.
	 */
	public static boolean useStagingServer = false;

	/**
	 * Server address setting. When it is set, for example to "http://127.0.0.1:8080" (no trailing
	 * slash), HttpRequestManager sends every POST to this base instead of the host written in the
	 * URL: it keeps the path and query and replaces only the scheme, host and port. This points
	 * all the library's own server calls (video, actions, rewards, offerwall, CS, history, gauge,
	 * video completion; production and staging alike) at a local stand-in. ImageLoader fetches
	 * images and cached files from it the same way (the fixed help images included). The other
	 * URLs that come from server data (impression pings, videos played, landing pages) are not
	 * rewritten. Its start value is read here once, from the system property
	 * "igaworks.adpopcorn.server"; null or empty keeps the hosts as written.
	 */
	public static String serverBaseUrl = System.getProperty("igaworks.adpopcorn.server");

	private CommonFrameworkImpl frameworkImpl;
	
	private IAPLoadVideoAdEventListener loadVideoListener;
	private IAPShowVideoAdEventListener showVideoListener;

    /**
     * Holds the app key, hash key, usn, market, network and ad id, which are used to build request
     * parameters.
     */
    private ParamHandler config;
    
    private final String TAG_ADPOPCORN = "IGAW_ADPOPCORN";
    private final String TAG_CLIENT_REWARD = "IGAW_ADPOPCORN_CLIENT_REWARD";
    private final String TAG_VIDEO_AD = "IGAW_VIDEO_AD";
    /**
     * Raw list of Campaign objects from VideoParser, replaced on every successful load.
     */
    private List videoList;
	/**
	 * Index of the next campaign to show. After the last one it wraps back to 0, and the load
	 * listener is told that all loaded videos were shown.
	 */
	private int currentVideoIndex = 0;

	/**
	 * Receives the forwarded reward callbacks. isRewardCallbackSet reports whether it is set.
	 */
	private IAPClientRewardCallbackListener rewardCallbackListener = null;
	
	/**
	 * In-memory copy of the persisted value; 0 means not cached, and the getter then reads
	 * preferences.
	 */
	private int exceptionPermission = 0;

	/**
	 * Number of buffered actions sent by the last flush.
	 */
	private int flushedActionCount = 0;

    /**
     * Constructs the adpopcorn manager and registers it as the callback listener of the common framework.
     *
     * @param context
     *            The target context of this singleton instance.
     * @param configs
     *            The parameters read from the application meta data.
     */
    public AppConfig(Context context, ParamHandler configs) {
        // The context is stored before the framework callback is registered, so a callback can
        // already use it.
        this.context = context;
        // Publishing the instance here means getInstance sees it even before the constructor
        // returns.
        instance = this;        
        // Registering this object is what routes OnCommonSetUsn calls here.
        this.frameworkImpl = CommonFrameworkFactory.getCommonFramework();
        if(this.frameworkImpl!=null){
        	this.frameworkImpl.setCommonAPCallbackListener(this);
        }
        
        
        // SdkSettings is initialised before any toast can read its errorMessage.
        sdkSettings = SdkSettings.getInstance(context);
        if(sdkSettings != null) {
        	sdkSettings.init();
        }
        
        
        
        // Any exception in this block is swallowed, which leaves the reward stores without setup.
        try {
            this.context = context;
            this.config = configs;
            
            // Stores the current network name, which is later included in request parameters.
            this.config.setNetwork(CryptoUtils.getNetworkName(context));
            if(this.rewardDataStore == null)
                this.rewardDataStore = new RewardDataStore();
            // The data store needs the app key, hash key and usn together, which is why setUsn and
            // updateSettings repeat this call.
            this.rewardDataStore.setup(this.config.getAppKey(), this.config.getHashKey(), this.config.getUsn(), this.context);
            if(this.rewardRequestFactory == null)
                this.rewardRequestFactory = new RewardRequestFactory();
            // The request factory needs only the app key and usn.
            this.rewardRequestFactory.setup(this.config.getAppKey(), this.config.getUsn(), this.context);


        } catch (Exception e) {

        }


        // Writes the SDK version and app key to the log at startup.
        Log.d("IGAW_QA", "adpopcorn sdk version : " + APUpdateLog.SDK_VERSION);
        Log.d("IGAW_QA", "adpopcorn sdk app key : " + configs.getAppKey());
    }

    /**
     * Returns the singleton instance, creating it from the application meta data on first use.
     *
     * @param context
     *            The target context for apply the adpopcorn plugin
     *
     * @return the instance of AppConfig
     */
    public static AppConfig getInstance(Context context) {

        // The first caller's context builds the instance; later calls return the same object and
        // ignore their context.
        if (instance == null) {
        	
        	// configs starts with its defaults; each meta data key that is present overrides one
        	// field.
        	ParamHandler configs = new ParamHandler(context);
        	boolean sdkRewardEnabled = false;
        	
        	
        	try{
        		
        		// GET_META_DATA is required for metaData to be filled in. If metaData is null, the
        		// exception is caught, and the instance is still created with the default configs.
        		ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        		
        		// Concatenating with an empty string turns any stored type into text; for example,
        		// a numeric key stored as an int becomes its decimal string.
        		if(ai.metaData.containsKey("igaworks_app_key"))
        			configs.setAppKey(""+ai.metaData.get("igaworks_app_key")); //reward
        		
        		if(ai.metaData.containsKey("igaworks_hash_key"))
        			configs.setHashKey(""+ai.metaData.get("igaworks_hash_key")); //reward
        		
        		if(ai.metaData.containsKey("igaworks_market_info"))
        			configs.setMarket(""+ai.metaData.get("igaworks_market_info"));
        		
        		// Only the exact string "client" turns on client rewards. A missing key, a null
        		// value or any other text means server rewards.
        		String reward_server_type = "";
        		if(ai.metaData.containsKey("igaworks_reward_server_type"))
        			reward_server_type = ai.metaData.getString("igaworks_reward_server_type");
        		
        		// The null check is needed because getString returns null when the key holds a
        		// non-string value.
        		if(reward_server_type != null 
        				&& reward_server_type.equals("client")) {
        			sdkRewardEnabled = true;
        			Log.d("IGAW_QA", "adpopcron sdk reward type : sdk(client)");
        		}
        		else {
        			Log.d("IGAW_QA", "reward server type : server");
        		}
        		
        		
        	} catch(Exception e){
        		e.printStackTrace();
        	}
        	
        	// Construction runs even when reading the meta data failed.
        	instance = new AppConfig(context, configs);
            
            // Client reward mode is applied after construction, because the constructor does not
            // receive this flag.
            if(sdkRewardEnabled)
            	instance.setClientRewardEnabled(true);
            
           
            // Persisted usn and market are restored after construction, so they override the meta
            // data values. restoreUsn goes through setUsn, which sets up rewardDataStore again.
            instance.restoreUsn(context);
            instance.restoreMarket(context);
            
            
            // getApplicationInfo throws when a package is not installed. Each check swallows that,
            // and the flag stays false until one package is found.
            PackageManager pm = context.getPackageManager();

            
            // Checks whether one of the domestic carrier app stores is installed
            boolean isDomesticCarrier = false;
            // The checks run in order and stop at the first installed package; each later block is
            // skipped once the flag is true.
            try {
            	pm.getApplicationInfo("com.skt.skaf.A000Z00040", 0);
            	isDomesticCarrier = true;
            } catch(Exception e) { }
            if(!isDomesticCarrier) {
            	try {
            		pm.getApplicationInfo("com.kt.olleh.storefront", 0);
            		isDomesticCarrier = true;
                } catch(Exception e) { }
            }
            
            if(!isDomesticCarrier) {
            	try {
            		pm.getApplicationInfo("com.kt.olleh.istore", 0);
            		isDomesticCarrier = true;
                } catch(Exception e) { }
            }
            
            if(!isDomesticCarrier) {
            	try {
            		pm.getApplicationInfo("com.lguplus.appstore", 0);
            		isDomesticCarrier = true;
                } catch(Exception e) { }
            }
            
            if(!isDomesticCarrier) {
                try {
                	pm.getApplicationInfo("android.lgt.appstore", 0);
                	isDomesticCarrier = true;
                } catch(Exception e) { }
            }
            
            // configs is the same object the instance holds, so the flag lands on the singleton's
            // config.
            configs.setDomesticStore(isDomesticCarrier);
        }

        return instance;
    }

	/**
	 * Presents a campaign, either after its join request succeeds or directly when it has no auth
	 * token. It then pings the complete URL, reports success and moves to the next video.
	 */
	private void onVideoShown(Context context, Campaign campaign) {
		try {
			// A context that is not an Activity throws here, and the outer catch then skips
			// presentation, callbacks and the index advance.
			Activity activity = (Activity)context;
			boolean isVideoActivity = true;
			
			// portrait shows a dialog, everything else the video activity
			try {
				// Portrait shows the in-app dialog. Landscape, undefined or any other value, and
				// any error reading the configuration, start the video activity.
				switch (activity.getResources().getConfiguration().orientation) {
					case Configuration.ORIENTATION_PORTRAIT:
						isVideoActivity = false;
						break;
					case Configuration.ORIENTATION_LANDSCAPE:
						isVideoActivity = true;
						break;
					default:
						isVideoActivity = true;
						break;
				}
			} catch (Exception sen) {
				isVideoActivity = true;
			}
			
			if (!isVideoActivity) {
				// The dialog's dismiss listener triggers onVideoAdClosed.
				showRewardDialog(campaign);
			}
			else {
				// Every campaign field is passed one by one because the activity receives them as
				// intent extras.
				startVideoActivity(campaign.getCampaignKey(),
						campaign.getAuthToken(), campaign.getAverageRating(),
						campaign.getLandscapeImageUrl(), campaign.getClickAction(),
						campaign.getDescription(), campaign.getIconUrl(), campaign.getTitle(),
						campaign.getDownloadCount(), campaign.getRedirectUrl(),
						campaign.getVideoUrl(), campaign.getAdType(), campaign.isAutoRedirect(), campaign.getRewardName());
			}
			
			// The complete URL is sent with request ID 13. onNetResponseListener has no case for
			// 13, so its response is ignored.
			String complete_url = campaign.getCompleteUrl();
			if(complete_url!= null && complete_url.length()>0){
				// The shared requester is created lazily, as in every other request path.
				if(this.requester == null){
					requester = new HttpRequestManager(context);
				}
				requester.requestString(13, complete_url,"", this);
			}
			
            // Success is reported right after the dialog or activity launch is started, not when
            // playback finishes.
            if(this.showVideoListener!=null){
            	this.showVideoListener.OnShowVideoAdSuccess();
            }
            

            // Example with 3 videos: index 0 becomes 1 and the listener gets load success; 1
            // becomes 2 and success again; at 2 (>= 2) the index resets to 0 and the listener gets
            // a 5005 failure. With a single video, index 0 already meets the condition.
            int videoSize = this.videoList.size();
            
            if(currentVideoIndex >= (videoSize-1)){
            	currentVideoIndex = 0;
            	
            	if(loadVideoListener != null){
            		APVideoError error = new APVideoError(5005,"All loaded video shown");
                	loadVideoListener.OnLoadVideoAdFailure(error);
                }
            	
            } else {
            	currentVideoIndex += 1;
            	if(loadVideoListener != null)
            		loadVideoListener.OnLoadVideoAdSuccess();
            }
            
			// The event name gets the campaign key appended, so each campaign is logged
			// separately.
			if (campaign != null) {
				this.logCustomEvent("show_video_ad", campaign.getCampaignKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Builds the portrait dialog for a campaign; its dismiss listener ends the show with the close
	 * callback.
	 */
	private void showRewardDialog(Campaign campaign){
		try{


			// Logs that the dialog path was chosen.
			Logger.log(context, TAG_VIDEO_AD, "showVideoRewardAdDialog", 3);
			// The screen width is read from the default display and passed to the dialog for its
			// layout.
			WindowManager manager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
			int width = manager.getDefaultDisplay().getWidth();
            // The context is cast to Activity here, so a non-activity context lands in the catch
            // and no dialog appears.
            ScreenMetrics.init((Activity) context);
			rewardDialog = new VideoCampaignDialog(context, DialogUtils.resolveTheme(context), width, campaign, sdkSettings);
			
        	// The listener is attached after show(); dismissing the dialog clears the field and
        	// then notifies the show listener.
        	rewardDialog.show();
        	rewardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(rewardDialog != null) rewardDialog = null;
					onVideoAdClosed();
				}
			});
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Packs the campaign fields into intent extras for ApVideoAdActivity; fromVideoAPI is always
	 * true on this path.
	 */
	private void startVideoActivity(String campaignKey, String authToken, double averageRating, String landscapeImageURL,
			String clickAction, String campaignDescription, String iconImageURL, String campaignName, String numberOfDownloads,
			String redirectURL, String videoURL, int ADType, boolean autoRedirect, String rewardName)
	{
		try{
			// Logs that the activity path was chosen.
			Logger.log(context, TAG_VIDEO_AD, "showVideoRewardAdActivity", 3);
			Intent i = new Intent(context, ApVideoAdActivity.class)
								 .putExtra("cKey", campaignKey)
								 .putExtra("ptid", authToken)
								 .putExtra("averageRating", averageRating)
								 .putExtra("landscapeImageURL", landscapeImageURL)
								 .putExtra("clickAction", clickAction)
								 .putExtra("campaignDescription", campaignDescription)
								 .putExtra("iconImageURL", iconImageURL)
								 .putExtra("campaignName", campaignName)
								 .putExtra("numberOfDownloads", numberOfDownloads)
								 .putExtra("redirectURL", redirectURL)
								 .putExtra("videoURL", videoURL)
								 .putExtra("ADType", ADType)
								 .putExtra("AutoRedirect", autoRedirect)
								 .putExtra("fromVideoAPI", true)
								 .putExtra("rewardName",rewardName);
			
			// FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A failed launch is swallowed, so the show listener receives no failure from here.
			context.startActivity(i);
		}catch(Exception e){
			
		}
	}
	
	
	/**
	 * Routes each response by the ID it was sent with: 14 to pending items, 15 to reward
	 * completion, 16 to video load, 17 to video join, and 19 to action upload. Any other ID, such
	 * as 13, is dropped.
	 */
	@Override
	public void onNetResponseListener(int requestID, NetResponse res) {

		switch (requestID) {
		
		case 14:
			onGetPendingRewardItems(res);
			break;

		case 15:
			onRewardCompleted(res);
			break;
		
		case 16:
			onLoadVideoAdResponse(res);
			break;
			
		case 17:
			onShowVideoAdResponse(res);
			break;

		case 19:
			onCollectActionResponse(res);
			break;
			
		default:
			break;
		}

	}
	
	/**
	 * Turns the video-list response into load success or failure for loadVideoListener.
	 */
	private void onLoadVideoAdResponse(NetResponse res) {
		// If the body lacks these fields or cannot be parsed, a failure is reported with code 0
		// and an empty message.
		String resultMsg = "";
		int resultCode = 0;
		try {
	        // Does nothing when no progress dialog is showing.
	        dismissProgressDialog();
	        // A timeout only shows a toast; the load listener gets no callback. A non-timeout
	        // empty body also produces no callback.
	        if (res != null && res.isTimeout()) {
	             // Show timeout message
	             Toast.makeText(context, sdkSettings.errorMessage, Toast.LENGTH_LONG).show();
	        } else if((res != null) && res.getBody().length() > 0) {
	            
	            Logger.log(context, TAG_VIDEO_AD, "callbackLoadVideoAd httpString : "+res.getBody(), 3);

                boolean isSuccess = false;

                try {

                    // A malformed body is swallowed, which leaves isSuccess false, so it is
                    // reported as a failure.
                    JSONObject obj = new JSONObject(res.getBody());

                    if(obj.has("Result")){
                        isSuccess = obj.getBoolean("Result");
                    } else {
                        isSuccess = false;
                    }

                    if(obj.has("ResultCode")){
                        resultCode = obj.getInt("ResultCode");
                    }

                    if(obj.has("ResultMsg")){
                        resultMsg = obj.getString("ResultMsg");
                    }

                } catch (Exception e) {

                }
                
                if(isSuccess){
                
                	// The list is replaced; the index was already reset to 0 in loadVideoAd.
                	videoList = VideoParser.parseVideos(res.getBody());
	                // Result true with zero parsed campaigns is still reported as a failure, using
	                // the server's code and message.
	                if(videoList!=null && videoList.size()>0){
	                	
	                	if(this.loadVideoListener!=null){
	                        this.loadVideoListener.OnLoadVideoAdSuccess();
	                    }
	                	
	                }else{
	                	
	                	// This path covers a null list as well as an empty one.
	                	if(this.loadVideoListener!=null){
		            		APVideoError error = new APVideoError(resultCode,resultMsg);
		                	this.loadVideoListener.OnLoadVideoAdFailure(error);
		                }
	                }
                } else {
                	
                	// Result false, or missing, ends up here.
                	if(this.loadVideoListener!=null){
	            		APVideoError error = new APVideoError(resultCode,resultMsg);
	                	this.loadVideoListener.OnLoadVideoAdFailure(error);
	                }
                }
	        }
        } catch(Exception e){
        	// Any exception, including a null body, is reported as code 9999.
        	if(this.loadVideoListener!=null){
        		APVideoError error = new APVideoError(9999,"Unknwon excepton");
            	this.loadVideoListener.OnLoadVideoAdFailure(error);
            }
        }
	}
	
	

	/**
	 * Handles the join response. On success it updates the campaign and shows it; otherwise it
	 * reports a failure and still advances to the next video.
	 */
	private void onShowVideoAdResponse(NetResponse res){
		try {
	        // Removes the progress dialog that showVideoAd opened before sending the join request.
	        dismissProgressDialog();
	        // A timeout shows a toast without a show-listener callback, but the code still falls
	        // through to the index advance at the end.
	        if (res != null && res.isTimeout()) {
	             // Show timeout message
	             Toast.makeText(context, sdkSettings.errorMessage, Toast.LENGTH_LONG).show();
	        } else if((res != null) && res.getBody().length() > 0){
	                 Logger.log(context, TAG_VIDEO_AD, "return string = "+res.getBody(), 3);
	                 String redirect_url = "";
                     String auth_code = "";
                     boolean isSuccess = false;
                     int errorCode = 0;

                    // Parse errors are swallowed, which leaves isSuccess false and errorCode 0, so
                    // they map to 9999 below.
                    try {

                        JSONObject obj = new JSONObject(res.getBody());

                        if(obj.has("Result")){
                            isSuccess = obj.getBoolean("Result");
                        } else {
                            isSuccess = false;
                        }

                        if(obj.has("RedirectURL")){
                            redirect_url = obj.getString("RedirectURL");
                        }

                        if(obj.has("Auth")){
                            auth_code = obj.getString("Auth");
                        }

                        if(obj.has("ResultCode")){
                            errorCode = obj.getInt("ResultCode");
                        }

                    } catch (Exception e) {

                    }

                    // The Result flag from the server decides which path runs.
                    if(isSuccess){
                        Logger.log(context, TAG_VIDEO_AD, "callbackJoinRewardVideo successfully, redirectURL = "+redirect_url, 3);
                        
                        // The campaign is the one showVideoAd picked, since the index has not
                        // changed since that request.
                        Campaign campaign = (Campaign)videoList.get(currentVideoIndex);
                        // Server values replace the campaign's redirect URL and auth token only
                        // when they are non-empty.
                        if(redirect_url!=null && redirect_url.length()>0){
                        	campaign.setRedirectURL(redirect_url);
                        }
                        if(auth_code!=null && auth_code.length()>0){
                        	campaign.setAuth(auth_code);
                        }
                        // onVideoShown advances the video index itself
                        onVideoShown(context, campaign);
                        // Returning here skips the advance below; onVideoShown already advances,
                        // and running both would skip a video.
                        return;
                    } else {
                    	
                    	Toast.makeText(context, sdkSettings.errorMessage, Toast.LENGTH_LONG).show();
                    	
                    	if(this.showVideoListener!=null){
                    		// Example: server code 980 or 999 is reported as 999, 2000 stays 2000,
                    		// and anything else (such as 0 from an unparsable body) becomes 9999.
                    		if(errorCode == 980 || errorCode == 999){
                    			APVideoError error = new APVideoError(999,"Terminated or invalid campaign");
                        		this.showVideoListener.OnShowVideoAdFailure(error);
                    		} else if(errorCode == 2000){
                    			APVideoError error = new APVideoError(2000,"Already completed campaign");
                        		this.showVideoListener.OnShowVideoAdFailure(error);
                    		} else {
                    			APVideoError error = new APVideoError(9999,"Unknwon excepton");
                        		this.showVideoListener.OnShowVideoAdFailure(error);
                    		}
                        	
                        }
                    }
	        }else {
	        	// A null or empty body is treated as an unknown failure.
	        	Toast.makeText(context, sdkSettings.errorMessage, Toast.LENGTH_LONG).show();
	        	
	        	if(this.showVideoListener!=null){
            		APVideoError error = new APVideoError(9999,"Unknwon excepton");
                	this.showVideoListener.OnShowVideoAdFailure(error);
                }
	        }
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, sdkSettings.errorMessage, Toast.LENGTH_LONG).show();
			if(this.showVideoListener!=null){
        		APVideoError error = new APVideoError(9999,"Unknwon excepton");
            	this.showVideoListener.OnShowVideoAdFailure(error);
            }
		}
		
		// Same wrap rule as onVideoShown: at the last index it resets to 0 and reports 5005 to the
		// load listener; otherwise it moves forward and reports load success.
		int videoSize = this.videoList.size();
        if(currentVideoIndex >= (videoSize-1)){
        	currentVideoIndex = 0;
        	if(loadVideoListener != null){
        		APVideoError error = new APVideoError(5005,"All loaded video shown");
            	loadVideoListener.OnLoadVideoAdFailure(error);
            }
        } else {
        	currentVideoIndex += 1;
        	if(loadVideoListener != null)
        		loadVideoListener.OnLoadVideoAdSuccess();
        }
		
		
	}
	
	/**
	 * Handles the response of the pending reward items request.
	 *
	 * @param res
	 *            The result of the pending reward items request
	 */
	public void onGetPendingRewardItems(NetResponse res) {

		// Parses the pending items and passes them to the reward callback as an array, together
		// with the cached success flag and message.
		try {
			List rewardItem;
			if (res != null && res.getBody() != null) {
				// parseRewardItems also refills rewardCache, and this must happen before
				// onGetRewardInfo reads isSuccess and message from it.
				rewardItem = parseRewardItems(res.getBody());

				if (rewardItem == null)
					Logger.log(context, TAG_CLIENT_REWARD, "rewardItem null", 0);

				// An empty list produces no callback, so the listener cannot tell it apart from no
				// response.
				if (rewardItem != null && rewardItem.size() > 0) {
					// The zero-length array only supplies the element type; toArray allocates an
					// array of the right size.
					APClientRewardItem[] itemList = (APClientRewardItem[]) rewardItem
							.toArray(new APClientRewardItem[0]);
					onGetRewardInfo(rewardCache.isSuccess(),
							rewardCache.getMessage(), itemList);
				}
			} else {
				// A null response or body is only logged.
				Logger.log(context, TAG_CLIENT_REWARD,
						"callbackGetPendingRewardItems response Null", 0);
			}
		} catch (Exception e) {
			Logger.log(context, TAG_CLIENT_REWARD,
					"callbackGetPendingRewardItems = \n " + e.getMessage(), 0);
			e.printStackTrace();

		}
	}
	
	/**
	 * Removes the uploaded actions from the buffer once the server reports success for an action
	 * upload.
	 */
	private void onCollectActionResponse(NetResponse res) {
		try {
            // hide dialog
            dismissProgressDialog();

            // A timeout only logs, so the buffer is kept and sent again on the next flush.
            if (res != null && res.isTimeout()) {
                 Logger.log(context, TAG_ADPOPCORN, "callbackCollectAdPopcornAction timeout", 3);
            } else if((res != null) && res.getBody().length() > 0) {
	                 Logger.log(context, TAG_ADPOPCORN, "callbackCollectAdPopcornAction return string = "+res.getBody(), 3);

                     boolean isSuccess = false;

                     try {

                         JSONObject obj = new JSONObject(res.getBody());

                         if(obj.has("Result")){
                             isSuccess = obj.getBoolean("Result");
                         }
                         // Only an explicit Result true removes the sent entries. A failure or unparsable
                         // body keeps the entries for the next flush.
                         if(isSuccess) {
                        	 Logger.log(context, TAG_ADPOPCORN, "callbackCollectAdPopcornAction success", 3);
                        	 String action_string = PreferenceStore.getInstance().getString(context, "adpopcorn_action", "collected_action_list", "");
                        	 JSONArray remaining = new JSONArray();
                        	 if (action_string != null && action_string.length() > 0) {
                        		 JSONArray current = new JSONArray(action_string);
                        		 for (int i = flushedActionCount; i < current.length(); i++) {
                        			 remaining.put(current.get(i));
                        		 }
                        	 }
                        	 flushedActionCount = 0;
                             PreferenceStore.getInstance().putString(context, "adpopcorn_action", "collected_action_list", remaining.length() > 0 ? remaining.toString() : "");
                         }

                     } catch (Exception e) {

                     }

	        }
        } catch(Exception e){
        	e.printStackTrace();
        }
		
	}
	
	/**
	 * Handles the response of a reward completion request.
	 *
	 * @param res
	 *            The result of the requested reward completion
     *            request
	 */
	public void onRewardCompleted(NetResponse res) {
		// Parses the completion response and forwards the result, together with the response's
		// request key, to the reward callback.
		try {
			
			Logger.log(context, TAG_CLIENT_REWARD, "callbackOnRewardCompleted", 3);
			// A null response or body produces no callback.
			if (res != null && res.getBody() != null) {
				RewardResult rewardResult = parseRewardResponse(res.getBody());
				boolean isSuccess = rewardResult.isSuccess();
				int resultCode = rewardResult.getResultCode();
				String message = rewardResult.getMessage();
				// The request key comes from the response object and is passed on unchanged as the
				// authKey argument.
				String authKey = res.getRequestKey();

				Logger.log(context, TAG_CLIENT_REWARD,
						"callback On Reward Completed " + isSuccess + "/"
								+ message + "/" + resultCode + "/" + authKey, 3);
				// Set to request to client callback.
				onDidGiveRewardItemResult(isSuccess, message, resultCode,
						authKey);

			}
		} catch (Exception e) {
			Logger.log(context, TAG_CLIENT_REWARD,
					"callbackOnRewardCompleted Exception - \n" + e.getMessage(), 0);
			e.printStackTrace();
		}
	}

	/**
	 * Parses the response of a reward completion request.
	 *
	 * @param response
	 *            The body of the reward completion response
	 */
	protected RewardResult parseRewardResponse(String response)
			throws JSONException {

		// The full response body is logged with the caller's stack trace before it is parsed.
		String logMessage = "HTTP JSON Response = " + response;
		StackTraceElement[] traces = new Throwable().getStackTrace();
		Logger.logWithTrace(context, TAG_CLIENT_REWARD, traces, logMessage, 2);

		RewardResult result = new RewardResult(context, response);
		// A JSONException from parsing propagates to onRewardCompleted, which logs it and sends no
		// callback.
		result.parse();
		return result;
	}
    
    /*
	 *  Dialog for loading view
	 */
	
	public void showProgressDialog(){
		// Requires an Activity context. A finishing activity gets no dialog, and a failed cast is
		// swallowed.
		try{
			if(!((Activity)context).isFinishing()){
		 		progressDialog = new ProgressDialog(context, DialogUtils.resolveTheme(context));
		 		// Non-cancelable, so only dismissProgressDialog can remove it.
		 		progressDialog.setCancelable(false);
		         progressDialog.show();
	        }
		 } catch(Exception e){
			
		}
	}
	
	/**
	 * Nulling the field makes a second call do nothing.
	 */
	private void dismissProgressDialog(){
		if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
	}
	
    /**
     * Called by the common framework after this object registered in the constructor.
     */
    @Override
    public void OnCommonSetUsn(String _usn) {
    	Log.d("IGAW_QA", "AdPopcorn OnCommonSetUsn :" + _usn);
    	
    	// A null or empty usn is ignored, and the previous value stays in effect.
    	if(_usn!=null && _usn.length()>0 ){
    		setUsn(_usn);	
    	} else {
    		Log.d("IGAW_QA", "OnCommonSetUsn : usn empty");
    	}
    	
    }
    
	/**
	 * Does nothing when no offer wall listener is set.
	 */
	public void notifyOfferWallClosed (){
		if(offerWallListener != null){
			Log.d("IGAW_QA", "called onClosedOfferWallPage");
			offerWallListener.OnClosedOfferWallPage();
	    }
	}

    /**
     * Persists the value first, then caches it. If persisting throws, the cached field is not
     * updated either.
     */
    public void setExceptionPermission(int exceptionPermissionList) {
    	try{
    		
    		PreferenceStore.getInstance().putInt(this.context, "adpopcorn_sdk_flag", "exceptionPermissionList", exceptionPermissionList);
    		this.exceptionPermission = exceptionPermissionList;
    	} catch(Exception e){
    		
    	}
	}
    
	/**
	 * Starts a new video-list request; its response (ID 16) fills videoList and notifies the given
	 * listener.
	 */
	public void loadVideoAd(Context context, IAPLoadVideoAdEventListener loadVideoListener) {
		try{
			// Responses and later dialogs use this context.
			this.context = context;
			this.loadVideoListener = loadVideoListener;
			
			// The index resets before the request, so earlier progress is discarded even if the
			// load then fails.
			currentVideoIndex = 0;
			
			// The event is also buffered through collectAction.
			this.logCustomEvent("load_video_ad", "");
			String url = "";

            url = AppConfig.useStagingServer ? "https://rpi-staging.adpopcorn.com/ap/v3/sdk/video/videoservice.svc/videolist" : "https://rpi.adpopcorn.com/ap/v3/sdk/video/videoservice.svc/videolist";
			
			// The shared requester is created here if this is the first request.
			if(this.requester == null)
				this.requester = new HttpRequestManager(context);
			
			// Both buildParams arguments are empty strings.
			requester.requestPost(16, url, config.buildParams(context, "",""), this);
			
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the campaign at currentVideoIndex. A campaign with an auth token must first be joined
	 * on the server, and the join response then shows it.
	 */
	public void showVideoAd(Context context, IAPShowVideoAdEventListener showVideoListener) {
		
		try{
			
			this.context = context;
			this.showVideoListener = showVideoListener;
			
			// Settings are refreshed for the new context, because the show error toasts read
			// errorMessage from them.
			this.sdkSettings = SdkSettings.getInstance(context);
	        this.sdkSettings.init();
	        
	        // An empty or unloaded list returns with no callback to the show listener.
	        if(this.videoList!=null && this.videoList.size()>0){
	        	Campaign campaign = (Campaign)this.videoList.get(currentVideoIndex);
	        	
	        	// The join request (ID 17) sends the auth token and network name;
	        	// onShowVideoAdResponse finishes the show.
	        	if(campaign!=null && campaign.getAuthToken()!=null && campaign.getAuthToken().length()>0){
					// The dialog is dismissed in onShowVideoAdResponse, or in the catch below.
					showProgressDialog();
					if(this.requester == null)
						this.requester = new HttpRequestManager(context);
					
					JSONObject obj = new JSONObject();
					obj.put("auth", campaign.getAuthToken());
					obj.put("network", CryptoUtils.getNetworkName(context));

					if(useStagingServer)
					requester.requestJson(17, "https://rpi-staging.adpopcorn.com/ap/v3/sdk/video/videoservice.svc/joinvideocampaign", obj, this);
					else
					requester.requestJson(17, "https://rpi.adpopcorn.com/ap/v3/sdk/video/videoservice.svc/joinvideocampaign", obj, this);
				} else {
					// Without an auth token the campaign is shown directly, and onVideoShown
					// advances the index.
					onVideoShown(context, campaign);
					
				}
	        }
			
		} catch(Exception e){			
			e.printStackTrace();
			// The dialog is removed on failure so it cannot stay on screen.
			dismissProgressDialog();
			
			if(showVideoListener!=null){
        		APVideoError error = new APVideoError(9999,"Unknwon excepton");
        		showVideoListener.OnShowVideoAdFailure(error);
			}
		}		
	}
    
	/**
	 * Setting this listener is what lets requestPendingRewardItems and validateClientRewardSetup
	 * go ahead.
	 */
	public void setRewardCallbackListener(IAPClientRewardCallbackListener rewardCallbackListener) {
		this.rewardCallbackListener = rewardCallbackListener;
	}

	public void setOfferWallListener(IAdPOPcornEventListener offerWallListener) {
		this.offerWallListener = offerWallListener;
	}
	
	/**
	 * Set the value of usn.
	 *
	 * @param usn
	 *            The value will be set to this field usn
	 *
	 * @return void
	 */
	public void setUsn(String usn) {

		// Updates config, then sets up rewardDataStore again, because its pending requests include
		// the usn.
		try {
			
			if(this.config!=null)
				this.config.setUsn(usn);
			// Stored for restoreUsn on the next start.
			PreferenceStore.getInstance().putString(this.context, "adpopcorn_parameter", "adpopcorn_sdk_usn", usn);
			
			if(this.rewardDataStore!=null && this.config!=null)
				this.rewardDataStore.setup(this.config.getAppKey(), this.config.getHashKey(), this.config.getUsn(), this.context);

		} catch (Exception e) {

		}
	}
	
	
	/**
	 * Stores any parameter. Only the app key and hash key trigger a new setup of both reward
	 * builders, because those are the settings they depend on.
	 */
	public void updateSettings(String key, String value) {
		try {
			
			if(this.config!=null)
				this.config.setParam(key, value);
			
			// A null key throws here, and the exception is swallowed after config was already
			// updated.
			if(key.equals("igaworks_app_key")) {
				this.rewardDataStore.setup(this.config.getAppKey(), this.config.getHashKey(), this.config.getUsn(), this.context);
				this.rewardRequestFactory.setup(this.config.getAppKey(), this.config.getUsn(), this.context);
			} else if(key.equals("igaworks_hash_key")) {
				this.rewardDataStore.setup(this.config.getAppKey(), this.config.getHashKey(), this.config.getUsn(), this.context);
				this.rewardRequestFactory.setup(this.config.getAppKey(), this.config.getUsn(), this.context);
			}

		} catch (Exception e) {

		}
	}
    
	
	/**
	 * true starts a framework session; false ends it and flushes the buffered actions. Nothing
	 * happens when the framework is missing.
	 */
	public void toggleAdbrixSession(boolean state) {
		
		try {
			if (state) {
				Logger.log(this.context, TAG_ADPOPCORN, "adbrix_start_session", 2);
			} else {
				Logger.log(this.context, TAG_ADPOPCORN, "adbrix_end_session", 2);
			}

			
			if (this.frameworkImpl != null) {
				if (state) {
					this.frameworkImpl.startSession(this.context);
				} else {
					this.frameworkImpl.endSession();
					flushCollectedActions();
				}
			}


		} catch (Exception e) {
		}
		
	}	
	
	
	
	
	/**
	 * Returns whether the activity is in landscape, locking the orientation first unless the app
	 * chose one or the allScreenOrientation flag is set.
	 */
	public boolean applyScreenOrientation(Activity activity) {
		
		boolean isScreenLandscapeMode = false;
			
		try {			
			
			Log.d("IGAW_QA", "activity.getRequestedOrientation() : "+activity.getRequestedOrientation());
			
			// When the activity already requested an orientation, it is left unchanged and only
			// the current configuration is reported; an undefined configuration returns false.
			if(activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){
				
				switch(activity.getResources().getConfiguration().orientation){
				
				case Configuration.ORIENTATION_LANDSCAPE:
					isScreenLandscapeMode = true;
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					isScreenLandscapeMode = false;
					break;
				}
				
				return isScreenLandscapeMode;
			}

		}catch(Exception e) {
		}
		

		// With the flag off, which is the default, the activity is locked to its current
		// orientation.
		if (PreferenceStore.getInstance().getBoolean(this.context, "adpopcorn_sdk_flag", "allScreenOrientation", false) == false) {

			switch(activity.getResources().getConfiguration().orientation){
			
			case Configuration.ORIENTATION_LANDSCAPE:
				// Landscape defaults to the sensor variant, which can flip between the two
				// landscape sides; portrait defaults to the fixed variant.
				if(PreferenceStore.getInstance().getBoolean(this.context, "adpopcorn_sdk_flag", "landscape_sensor", true)) {
					// The sensor orientation constants need API level 9 (GINGERBREAD); older
					// devices get the fixed one.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					} else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				isScreenLandscapeMode = true;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				if(PreferenceStore.getInstance().getBoolean(this.context, "adpopcorn_sdk_flag", "portrait_sensor", false)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					} else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				isScreenLandscapeMode = false;
				break;
			}
		} else {
			// With the flag on, nothing is locked and only the current orientation is reported.
			switch(activity.getResources().getConfiguration().orientation){
			
			case Configuration.ORIENTATION_LANDSCAPE:
				isScreenLandscapeMode = true;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				isScreenLandscapeMode = false;
				break;
			}		 
		}
			
		return isScreenLandscapeMode;
	}
	
	/**
	 * Getter method of the config.
	 *
	 * @return the object of the ParamHandler class.
	 */
	public ParamHandler getConfig() {
		return config;
	}
   

    /**
     * Applies a persisted usn; the sentinel default marks that none was ever stored.
     */
    public void restoreUsn(Context context) {
    	SharedPreferences sp;
    	try{
    		
    		sp = context.getSharedPreferences("adpopcorn_parameter",0);
    		
    		String usn = sp.getString("adpopcorn_sdk_usn", "__UNDEFINED__USN__");
    		
    		// A stored empty string is not the sentinel, so it is still passed to setUsn.
    		if(!usn.equals("__UNDEFINED__USN__")){
    			Log.d("IGAW_QA", "restoreUsn : "+usn);
    			this.setUsn(usn);
    		}
    		
    	} catch (Exception e) {

		}
    }
	
	/**
	 * Sets the market on config (skipped when config is null) and stores it for restoreMarket.
	 */
	public void setMarket(String market){
		
		if(config!= null) this.config.setMarket(market);
		// Stored for restoreMarket on the next start.
		PreferenceStore.getInstance().putString(this.context, "adpopcorn_parameter", "adpopcorn_sdk_market", market);
		
	}
	
	/**
	 * Every event is first added to the action buffer. Its name is then built: ("show_video_ad",
	 * "k1") becomes "show_video_ad_k1", and an empty description leaves the name unchanged.
	 */
	public void logCustomEvent(final String eventName, final String event_description) {
		
		collectAction(eventName, event_description);
		String version = APUpdateLog.SDK_VERSION;
		try {
			
			String event_name = eventName;
			
			if (event_description != null && event_description.length() > 0) {
				event_name = event_name + "_" + event_description;
			}
			
			if (this.frameworkImpl != null)
				this.frameworkImpl.custom("adpopcorn", event_name, version);
			
		} catch (Exception e) {

		}
	}
	
	public void setClientRewardEnabled(boolean _val) {
		this.clientRewardEnabled = _val;
	}

	
	/**
	 * Besides returning the items, copies the parser's success flag, result code, keys, message
	 * and usn into rewardCache, replacing the values from any earlier response.
	 */
	protected List parseRewardItems(String response) throws JSONException{
		RewardItemParser rewardItemParser = new RewardItemParser(this.context, response);
		List ret = rewardItemParser.parseItems();
		
		rewardCache.setSuccess(rewardItemParser.isSuccess());
		rewardCache.setResultCode(rewardItemParser.getResultCode());
		rewardCache.setAppKey(rewardItemParser.getAppKey());
		rewardCache.setHashKey(rewardItemParser.getHashKey());
		rewardCache.setMessage(rewardItemParser.getMessage());
		rewardCache.setUsn(rewardItemParser.getUsn());
		
		return ret;
	}
	
	/**
	 * Exceptions from flush are swallowed.
	 */
	public void flushAnalytics() {
		
		try {
			if (this.frameworkImpl != null) {
				frameworkImpl.flush();
			}
		} catch(Exception e) {
		}
		
	}

	/**
	 * Applies a persisted market through setMarket, using the same sentinel scheme as restoreUsn.
	 */
	public void restoreMarket(Context context) {
    	SharedPreferences sp;
    	try{
    		
    		sp = context.getSharedPreferences("adpopcorn_parameter",0);
    		
    		String market = sp.getString("adpopcorn_sdk_market", "__UNDEFINED__MARKET__");
    		
    		if(!market.equals("__UNDEFINED__MARKET__")){
    			
    			this.setMarket(market);
    		}
    		
    	} catch (Exception e) {

		}
    }
	
	/**
	 * Records one action with its type, optional data and timestamp. Opening the offer wall
	 * uploads it immediately; every other action is appended to the preference buffer.
	 */
	public void collectAction(String actionName, String additionalData) {
		try {
			
			
			JSONObject actionData = new JSONObject();
			actionData.put("action_type", actionName);
			if (additionalData != null && additionalData.length() > 0) {
				actionData.put("additional_data", additionalData);
			}
			// The timestamp is the current time in milliseconds since the epoch.
			actionData.put("action_timestamp", Calendar.getInstance().getTimeInMillis());
			
			// The buffered actions are sent first, in their own request, and then the offer wall
			// action is sent alone through its own requester, whose reply leaves the buffer as it is;
			// both go out with ID 19.
			if (actionName.equals("open_offerwall")) {
				flushCollectedActions();
				if (this.requester == null)
					requester = new HttpRequestManager(this.context);
				
				JSONArray dataArray = new JSONArray();
				dataArray.put(actionData);
				String url = "";
				if (useStagingServer) {
					url = "https://rpi-staging.adpopcorn.com/ap/v3/sdk/behavior/behaviorservice.svc/action";
				} else {
					url = "https://rpi.adpopcorn.com/ap/v3/sdk/behavior/behaviorservice.svc/action";
				}
				
				// Parameters are built under the name "action" around the array.
				new HttpRequestManager(this.context).requestPost(19, url, config.buildActionParams(context, "action",dataArray), new ResponseListener() {
					@Override
					public void onNetResponseListener(int requestID, NetResponse res) {
					}
				});
			} else {
				
				 // other actions are stored until the next flush
				 String action_string = PreferenceStore.getInstance().getString(this.context, 
						 "adpopcorn_action", 
						 "collected_action_list", "");
				 
				 JSONArray actions;
				 
				 // Example: a buffer of "[{a}]" plus a new action b is stored as "[{a},{b}]". A
				 // corrupt buffer throws, the exception is swallowed, and the new action is not
				 // stored.
				 if (action_string != null && action_string.length() > 0) {
					 actions = new JSONArray(action_string);
				 } else {
					 actions = new JSONArray();
				 }
				 
				 actions.put(actionData);
				 
				 PreferenceStore.getInstance().putString(this.context,
						 "adpopcorn_action", 
						 "collected_action_list",
						 actions.toString());
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Uploads the whole buffer with ID 19 without clearing it; onCollectActionResponse removes the
	 * sent entries only after a successful response.
	 */
	public void flushCollectedActions() {
		try {
			
			 String action_string = PreferenceStore.getInstance().getString(this.context, 
					 "adpopcorn_action", 
					 "collected_action_list", "");
			 
			 // An empty buffer sends nothing.
			 if (action_string != null && action_string.length() > 0) {
				 Logger.log(this.context, TAG_ADPOPCORN, "flushAdPopcornAction activity exists", 2);
				 JSONArray actions = new JSONArray(action_string);
				 
				 if(this.requester == null) {
					 requester = new HttpRequestManager(this.context);
				 }
				 String url = "";
				 if (useStagingServer) {
					 url = "https://rpi-staging.adpopcorn.com/ap/v3/sdk/behavior/behaviorservice.svc/action";
				 } else {
					 url = "https://rpi.adpopcorn.com/ap/v3/sdk/behavior/behaviorservice.svc/action";
				 }
				flushedActionCount = actions.length();
				requester.requestPost(19, url, config.buildActionParams(context, "action",actions), this);
			 }
		} catch (Exception e) {

		}
	}
	
	/**
	 * Throws when the manifest asks for client rewards but no reward callback listener is set.
	 * Meta data lookup errors propagate to the caller.
	 */
	public void validateClientRewardSetup(Context context) throws PackageManager.NameNotFoundException {
		
		ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		
		
		String reward_server_type = "";
		
		Boolean is_client_reward = false;

		// The same "client" rule as getInstance decides the mode.
		if (ai.metaData.containsKey("igaworks_reward_server_type")) {
			reward_server_type = ai.metaData.getString("igaworks_reward_server_type");
		}

		if (reward_server_type != null && reward_server_type.equals("client")) {
			is_client_reward = true;
		}
		
		
		
		if (is_client_reward != null && is_client_reward) {
			// This may create the singleton if it does not exist yet.
			AppConfig adpopcorn_config = AppConfig.getInstance(context);
		 	
			
			if (!adpopcorn_config.isRewardCallbackSet()) {
				 Logger.logWithTrace(context, "Environment setting fail", new Throwable().getStackTrace(), "you should set IAdPOPcornRewardItemCallbackListener. Because 'igaworks_reward_server_type' property is set 'client' in your 'AndroidManifest.xml'", 0);	
				 Logger.logAlert("you should set IAdPOPcornRewardItemCallbackListener. Because 'igaworks_reward_server_type' property is set 'client' in your 'AndroidManifest.xml'", context);
				 // The error is logged and shown as an alert before it is thrown.
				 throw new RuntimeException("you should set IAdPOPcornRewardItemCallbackListener. Because 'igaworks_reward_server_type' property is set 'client' in your 'AndroidManifest.xml'");
			}
		}
	}
	
    /**
     * Builds the completion request from the app key, hash key and usn cached from the last
     * pending-items response, plus the item key and ad id.
     */
    private void sendCompleteClientReward(final String itemKey, final String adid) {
        try {
            String appKey = this.rewardCache.getAppKey();
            String hashKey = this.rewardCache.getHashKey();
            String usn = this.rewardCache.getUsn();
            JSONObject jParam = this.rewardRequestFactory.buildCompleteRequest(appKey, hashKey, usn, itemKey, adid);
            if(this.requester == null)
                this.requester = new HttpRequestManager(this.context);
            // Sent with ID 15 so onRewardCompleted handles the response; the item key goes along
            // as the extra argument.
            requester.requestJsonWithExtra(15, "https://rpi.adpopcorn.com/ap/v3/sdk/media/MediaService.svc/clientcompletereward", jParam, itemKey, this);
        } catch (Exception e) {
            Logger.log(this.context, TAG_CLIENT_REWARD, "sendCompleteClientRewardRequest Exception - \n " + e.getMessage(), 0);
            e.printStackTrace();

        }

    }

    /**
     * Same as sendCompleteClientReward, except that the usn comes from the caller instead of
     * rewardCache.
     */
    private void sendCompleteClientRewardForUnity(final String usn, final String itemKey, final String adid) {
        try {
            String appKey = this.rewardCache.getAppKey();
            String hashKey = this.rewardCache.getHashKey();
            JSONObject jParam = this.rewardRequestFactory.buildCompleteRequest(appKey, hashKey, usn, itemKey, adid);
            if(this.requester == null)
                this.requester = new HttpRequestManager(this.context);
            requester.requestJsonWithExtra(15, "https://rpi.adpopcorn.com/ap/v3/sdk/media/MediaService.svc/clientcompletereward", jParam, itemKey, this);
        } catch (Exception e) {
            Logger.log(this.context, TAG_CLIENT_REWARD, "sendCompleteClientRewardRequestForUnity Exception - \n " + e.getMessage(), 0);
            e.printStackTrace();

        }

    }
	
	/**
	 * Confirms that a reward item was granted. It uses the configured ad id when there is one, and
	 * otherwise waits for the asynchronous ad id lookup.
	 */
	public void didGiveRewardItem(final String itemKey)
	{
		Logger.log(context, TAG_CLIENT_REWARD, "didGiveRewardItem", 3);
		
	    try {
	    	
	    	// A null config throws here, and the exception is logged.
	    	if(this.config.isAdIdSet()){
	    		
	    		sendCompleteClientReward(itemKey, this.config.getAdId());
	    		
	    	}else{
	    		
	    		DeviceIDManger.getInstance(context).getAndroidADID(context, new AdvertisingIdClient.ADIDCallbackListener() {
						
						@Override
						public void onResult(AdvertisingIdClient.AdInfo result) {
							// A null lookup result means no request is sent and no callback
							// follows.
							if (result!=null) {
								sendCompleteClientReward(itemKey,result.getId());
							}
						}
					});
	    	}
	    	
	    } catch (Exception e) {
	        Logger.log(context, TAG_CLIENT_REWARD,"didGiveRewardItem Exception - \n " + e.getMessage(), 0);
	        e.printStackTrace();
	    }
	}

	/**
	 * Same flow as didGiveRewardItem, but the usn passed in is used for the completion request.
	 */
	public void didGiveRewardItemForUnity(final String usn, final String itemKey)
	{
		Logger.log(context, TAG_CLIENT_REWARD, "didGiveRewardItemForUnity", 3);
		
	    try {
	    	
	    	if(this.config.isAdIdSet()){
	    		
	    		sendCompleteClientRewardForUnity(usn, itemKey, this.config.getAdId());
	    		
	    	}else{
	    		
	    		DeviceIDManger.getInstance(context).getAndroidADID(context, new AdvertisingIdClient.ADIDCallbackListener() {
						
						@Override
						public void onResult(AdvertisingIdClient.AdInfo result) {
							if (result!=null) {
								sendCompleteClientRewardForUnity(usn, itemKey, result.getId());
							}
						}
					});
	    	}
	    	
	    } catch (Exception e) {
	        Logger.log(context, TAG_CLIENT_REWARD,"didGiveRewardItemForUnity Exception - \n " + e.getMessage(), 0);
	        e.printStackTrace();
	    }
	}
	
	
	
	/**
	 * Forwards the result unchanged; nothing happens without a reward listener.
	 */
	@Override
	public void onDidGiveRewardItemResult(boolean isSuccess, String message, int resultCode, String authKey) {
		
		if(this.rewardCallbackListener != null){
			this.rewardCallbackListener.onDidGiveRewardItemResult(isSuccess, message, resultCode, authKey);
		}
	}

	/**
	 * Forwards the parsed items; nothing happens without a reward listener.
	 */
	@Override
	public void onGetRewardInfo(boolean isSuccess, String message, APClientRewardItem[] itemList) {
		
		if(this.rewardCallbackListener != null){
			this.rewardCallbackListener.onGetRewardInfo(isSuccess, message, itemList);
		}
	}
	
	public boolean isRewardCallbackSet() {
		
		if(this.rewardCallbackListener != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Asks the server for pending reward items. It only runs when client rewards are enabled and a
	 * listener is set; otherwise it silently does nothing.
	 */
	public void requestPendingRewardItems()
	{
		try {
			
			if (this.clientRewardEnabled && this.isRewardCallbackSet())
			{
				// Like the completion flow, it prefers the configured ad id over the asynchronous
				// lookup.
				if (this.config.isAdIdSet()) {
					sendPendingClientReward(this.config.getAdId());
				} else {
					DeviceIDManger.getInstance(context).getAndroidADID(context, new AdvertisingIdClient.ADIDCallbackListener() {
					
						@Override
						public void onResult(AdvertisingIdClient.AdInfo result) {
							
							if (result != null) {
								sendPendingClientReward(result.getId());
							}
						} });
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the pending request with ID 14, so onGetPendingRewardItems handles the response.
	 */
	private void sendPendingClientReward(final String adid) {


		try {
			JSONObject jParam = this.rewardDataStore.buildPendingRequest(adid);
			Logger.log(context, TAG_CLIENT_REWARD,	"sendPendingClientRewardRequest", 3);
			
			// A null request from the data store means nothing is sent.
			if(jParam != null)
			{
                if(this.requester == null)
                    this.requester = new HttpRequestManager(this.context);
				
				requester.requestJsonWithExtra(14,
						"https://rpi.adpopcorn.com/ap/v3/sdk/media/MediaService.svc/clientpendingreward", jParam,"", this);
				
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}
	
	public boolean isClientRewardEnabled() {

		return this.clientRewardEnabled;

	}
	
	/**
	 * Returns the cached value unless it is 0, in which case it reads preferences. Example: after
	 * a restart the field is 0 and a stored 6 is returned, but the field is not updated, so each
	 * call reads preferences again.
	 */
	public int getExceptionPermission() {
		
		int val = 0;
		
		val = this.exceptionPermission;
		
		if(val == 0) {
			val = PreferenceStore.getInstance().getInt(this.context, "adpopcorn_sdk_flag", "exceptionPermissionList", 0);
			return val;
		}
		
		return val;
	}
	
	/**
	 * Called when the reward dialog is dismissed; does nothing without a show listener.
	 */
	public void onVideoAdClosed(){
		if(this.showVideoListener!=null){
        	this.showVideoListener.OnVideoAdClose();
        }
	}
	

}
