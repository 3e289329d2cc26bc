/*
 * Sends the SDK's HTTP requests on background threads and hands each result back on the main
 * thread to a listener registered under an integer request type. Each public request method first
 * stores its listener in the shared listeners map, then starts a thread chosen by the type: a GET,
 * a POST with a JSON or form body, or a local check for an installed package. The HTTP threads
 * follow up to five http/https redirects by hand and read the whole reply into a string. They wrap
 * it, with a timeout flag, in a NetResponse that dispatchResponse posts through the main-thread
 * Handler. Offerwall and video-list requests (types 5 and 16) first initialize the shared
 * ParamHandler with the advertising ID, waiting up to 3000 ms for it before sending without one.
 */
package com.igaworks.adpopcorn.cores.c;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.igaworks.adpopcorn.cores.AppConfig;
import com.igaworks.adpopcorn.cores.ParamHandler;
import com.igaworks.adpopcorn.cores.common.Logger;
import com.igaworks.adpopcorn.cores.model.NetResponse;
import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * One instance keeps its own listener map, so a response reaches only listeners registered through
 * the same instance that started the request.
 */
public class HttpRequestManager {

	private Context context;	
	/**
	 * Maps Integer request type to ResponseListener; insertion order decides which entry is
	 * evicted first. It is written from the calling thread and read and pruned from the main
	 * thread.
	 */
	private LinkedHashMap listeners;

	/**
	 * Static, so all instances post their callbacks through the same main-looper Handler.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public HttpRequestManager(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Opens the connection and follows redirects itself, returning the final body stream or null
	 * when a redirect can't be followed. On an exception it returns the last stream obtained,
	 * which is null on the first hop; HttpURLConnection throws from getInputStream on a 4xx/5xx
	 * reply, so such a reply gives null.
	 */
	private InputStream openWithRedirects(URLConnection conn) {
		
        InputStream in = null;
        URL url = null;
        String loc;
        int maxRedirects = 5;
        
        try {
            boolean redir;
            do {
            	
            	// Automatic following is turned off on every hop so the status and Location header
            	// can be checked and the hop counted here.
            	if(conn instanceof HttpURLConnection)
            		((HttpURLConnection)conn).setInstanceFollowRedirects(false);            
            	
            	in = conn.getInputStream();
            	redir = false;

                if(conn instanceof HttpURLConnection) {
                	   
                    HttpURLConnection hc = (HttpURLConnection)conn;
                    int stat = hc.getResponseCode();
                    Logger.log(context, "IGAW_QA", "openConnectionCheckRedirects, status: "+stat, 3);
                    
                    if(isRedirect(stat)) {                    	
                        url = hc.getURL();
                        loc = hc.getHeaderField("Location");
                        Logger.log(context, "IGAW_QA", "openConnectionCheckRedirects, loc: "+loc, 3);
                        
                        if(loc != null)
                        	url = new URL(url, loc);
                        else
                        	url = null;
                        
                        hc.disconnect();                        
 
                        redir = true;
                    }
                }                
                
                if(redir) {            
                	// Only http and https targets are followed. The post-decrement allows five
                	// redirects: the checks see 5, 4, 3, 2, 1, and the sixth redirect sees 0 and
                	// returns null.
                	if ( url != null && ( url.getProtocol().equals("http") || url.getProtocol().equals("https")) && maxRedirects-- > 0 ) {
                		conn = url.openConnection();
                	} else return null;
                }
                
            } while(redir);
        } catch(Exception e) { e.printStackTrace(); }
        
        
        return in;
    }
	
	/**
	 * Same redirect loop as openWithRedirects, but each new hop is rebuilt as a POST and sent
	 * jsonBody again. The caller must already have written the body to the first connection.
	 */
	private InputStream openWithRedirectsJsonBody(URLConnection conn, String jsonBody) {
		
		
        InputStream in = null;
        URL url = null;
        String loc;
        int maxRedirects = 5;
        
        try {
        	boolean redir;
        	do {
            	
            	if(conn instanceof HttpURLConnection)
            		((HttpURLConnection)conn).setInstanceFollowRedirects(false);            
            	
            	in = conn.getInputStream();
            	redir = false;

                if(conn instanceof HttpURLConnection) {
                	   
                    HttpURLConnection hc = (HttpURLConnection)conn;
                    int stat = hc.getResponseCode();
                    Logger.log(context, "IGAW_QA", "openConnectionCheckRedirectsJsonBody, status: "+stat, 3);
                    
                    if(isRedirect(stat)) {                    	
                        url = hc.getURL();
                        loc = hc.getHeaderField("Location");
                        Logger.log(context, "IGAW_QA", "openConnectionCheckRedirectsJsonBody, loc: "+loc, 3);
                        
                        if(loc != null)
                        	url = new URL(url, loc);
                        else
                        	url = null;
                        
                        hc.disconnect();                        
 
                        redir = true;
                    }
                }                

            	if(redir) {   
            		if (url != null && (url.getProtocol().equals("http") || url.getProtocol().equals("https")) && maxRedirects-- > 0) {
            			// The redirect target is opened directly, without toServerUrl, so it keeps
            			// the host given in Location.
            			conn = url.openConnection();
            			((HttpURLConnection) conn).setRequestMethod("POST");
            			
            			conn.setDoInput(true);
            			conn.setDoOutput(true);
            			
            			// The same 3000 ms read and connect timeouts as the first request; a
            			// timeout here is swallowed by the catch below rather than reaching the
            			// thread's SocketTimeoutException handler.
            			conn.setReadTimeout(3000);
            			conn.setConnectTimeout(3000); 
            			
            			conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            			conn.setRequestProperty("Content-Type", "application/json");
            			
            			// The body has to be sent again to the redirect target
            			OutputStream out = conn.getOutputStream();
            			out.write(jsonBody.getBytes());
            			out.flush();
            			out.close();

            		} else return null;
            	}
                
            } while(redir);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return in;
    }

    
    /**
     * Applies AppConfig.serverBaseUrl: with it set, the scheme, host and port of url are replaced
     * by it and the path and query are kept; without it, url is returned unchanged.
     */
    public static String toServerUrl(String url) {
        String base = AppConfig.serverBaseUrl;
        if (base == null || base.length() == 0)
            return url;
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return base + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    /**
     * True for 300, 301, 302, 303, 305 and 307; 304 and 306 are excluded, and 308 and above fall
     * outside the range.
     */
    private boolean isRedirect(int stat) {
        if( stat >= 300 &&
            stat <= 307 &&
            stat != 306 &&
            stat != 304)
            return true;
        else 
            return false;
    }
	
    /**
     * Registers the listener for a request type before its thread starts, so the response can
     * always find it. The map grows to at most 16 entries: at 16, the oldest is removed first,
     * even when requestType is already present.
     */
    private void deliverResponse(int requestType, ResponseListener responseListener) {

		if(listeners == null)
			listeners = new LinkedHashMap();
		
		// Drop the oldest listener once too many are registered
		if(listeners.size() > 15) {
			// The iterator's first key is the earliest inserted one, because LinkedHashMap keeps
			// insertion order.
			Iterator it = listeners.keySet().iterator();
			int key = ((Integer) it.next()).intValue();
			listeners.remove(key);
		}
		
		// put on an existing key keeps that key's original insertion position, so re-registering a
		// type does not make it younger for eviction.
		if (listeners.get(requestType) == null || listeners.get(requestType) != responseListener) {
			listeners.put(requestType, responseListener);
		}
		
	}
    
	/**
	 * Runs on whichever worker, callback or Timer thread produced the response; the listener
	 * itself is always called on the main thread.
	 */
	private void dispatchResponse(final int requestType, final NetResponse response) {

		try {

			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}		
			
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(listeners != null) {		
						// When no listener is registered for this type, for example because it was
						// already removed or evicted, the response goes to every registered
						// listener instead, none of which is removed.
						ResponseListener responseListener = (ResponseListener) listeners.get(requestType); 
						if(responseListener == null) {
							// The fan-out iterates over a copy, so a listener that registers or
							// removes entries during its callback does not disturb the loop.
							final LinkedHashMap snapshot = new LinkedHashMap(listeners);
							Iterator it = snapshot.keySet().iterator();
							int key = 0;
							while (it.hasNext()) {
								key = ((Integer) it.next()).intValue();
								responseListener = (ResponseListener) snapshot.get(key); 
								responseListener.onNetResponseListener(requestType, response);
							}
						}else {
							// A matched listener is called once and then dropped, so a second
							// response of the same type falls into the fan-out path above.
							responseListener.onNetResponseListener(requestType, response);
							
							// Listeners of request type 15 stay registered
							if (!(requestType == 15)) {
								listeners.remove(requestType);
							}
						}
					}

				}
			});

		} catch(Exception e) {}	
	}

	/**
	 * Only types 9, 10, 13 and 3 start work; for any other type the listener is only registered.
	 */
	public void requestString( int requestType, String baseUrl, String q, ResponseListener responseListener) {
		deliverResponse(requestType, responseListener);
	
		switch (requestType) {
			case 9:
			case 10:
			case 13:
				// The GET URL is baseUrl with q appended as is, so q must carry any "?" and
				// encoding itself.
				new GetRequestThread(requestType, baseUrl + q).start();
			break;
			case 3:
				// For type 3, baseUrl is used as a package name, not a URL.
				new InstalledCheckThread(context, 3, baseUrl).start();
			break;
		
		}	
	}
	
	/**
	 * Listed types are POSTed with data serialized as the JSON body; other types only register the
	 * listener.
	 */
	public void requestJson( int requestType, String url, JSONObject data, ResponseListener responseListener) {
		
		deliverResponse(requestType, responseListener);
	
		switch (requestType) {
			case 0:
			case 1:
			case 2:
			case 4:
			case 6:
			case 7:
			case 8:
			case 11:
			case 12:
			case 17:
			case 18:
			case 20:		
				new PostRequestThread(requestType, url, data).start();
			break;
		
		}	
	}
	
	/**
	 * extra1 is stored on the thread and copied into the response only for type 15.
	 */
	public void requestJsonWithExtra( int requestType, String url, JSONObject data, String extra1, ResponseListener responseListener) {
		
		deliverResponse(requestType, responseListener);
	
		switch (requestType) {
			case 14:
			case 15:
				new PostRequestThread(requestType, url, data, extra1).start();
				break;
			default:
				break;
		
		}	
	}
	
	
	/**
	 * Always uses request type 5 and the fixed offerwall URL; the body is built from pageIndex and
	 * userId through the shared ParamHandler.
	 */
	public void requestOfferwall(boolean showBack, Context context, int pageIndex, String userId, ResponseListener listener){
		deliverResponse(5, listener);
		new PostRequestThread(5, showBack, context, pageIndex, userId, listener).start();
	}

	/**
	 * Types 16 and 19 are sent with a JSON content type; 19 sends strData as the body, while 16
	 * builds its own body in sendRequest.
	 */
	public void requestPost(int requestType, String url, String strData, ResponseListener responseListener) {
		
		deliverResponse(requestType, responseListener);
		switch (requestType) {
			case 16:
			case 19:
				new PostRequestThread(requestType, url, strData, true).start();
				break;
			default:
				break;			
		}	
		
	}
	/**
	 * Answers type 3 locally through PackageManager without any network call, still delivering
	 * through dispatchResponse.
	 */
	private class InstalledCheckThread extends Thread {
		
		private String packageName = "";
		private boolean installed;
		private int requestType;
		private Context context;
		
		public InstalledCheckThread(Context context, int requestType, String packageName){
			this.context = context;
			this.requestType = requestType;
			this.packageName = packageName;
			this.installed = false;
		}
		

		public void run(){
			super.run();
			if (packageName != null || (packageName != null && !packageName.equals("default_schema"))) {
				try{
					// getApplicationInfo throws when no package of that name is installed, which
					// leaves installed false.
					context.getPackageManager().getApplicationInfo(packageName, 0);
					installed = true;
				} catch (Exception e) { 
					installed = false;
				} 
			}
			
			NetResponse response = new NetResponse();
			response.setInstalled(installed);
			
			dispatchResponse(requestType , response);
		}
	}
	
	private class GetRequestThread extends Thread {
		
		private final String logTag = "GetHttpRequestThread";

		private  int requestType;
		private  String url = "";
		private  String passthrough = "";
		private boolean success;
		private String responseBody = "";
		
		private GetRequestThread(int requestType, String url) {
			this.requestType = requestType;
			this.url = url;

			this.passthrough = "";
			this.success = false;
		}
		
		@Override
        public void run() {
            super.run();
            
            InputStream in = null;            
            HttpURLConnection conn = null;
            
            try {
            	Logger.log(context, logTag, "requestType = " + requestType, 3);  
            	Logger.log(context, logTag, "url = " + url, 3);
            	
 
            	// The URL is used exactly as given; unlike POST requests it does not go through
            	// toServerUrl.
            	conn = (HttpURLConnection) (new URL(url)).openConnection();            
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setReadTimeout(3000);
    			conn.setConnectTimeout(3000);
                
    			in = openWithRedirects(conn);
                
                if(in != null) {
                	StringBuilder sb = new StringBuilder();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                    String line = "";
                    
                	// readLine strips line breaks, so a multi-line body is joined into one string
                	// without separators.
                	while ((line = rd.readLine()) != null) {
                		sb.append(line);
                	}
                	responseBody = sb.toString();
                	Logger.log(context, "IGAW_QA", "requestType : " + requestType + ", httpResponseString: " + responseBody, 3);
                }
                
            } catch (SocketTimeoutException e) {
            	// success is what the response reports as timed out; it becomes true only for a
            	// socket timeout, and other failures leave it false with an empty body.
            	success = true;
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                    	in.close();
                    } catch(IOException e) {
                    	e.printStackTrace();
                    }
                }

                // conn is null only if openConnection or the cast failed. In that case there is
                // nothing to disconnect.
                if (conn != null)
                    conn.disconnect();
            }

            NetResponse response = new NetResponse();
            response.setTimedOut(success);
            response.setResponseString(responseBody);
            
            if(passthrough != null && passthrough.length() > 0)
            	response.setPassthrough(passthrough);

            dispatchResponse(requestType, response);
        }		
	}
	

	/**
	 * POST worker for all JSON and form requests. Types 5 and 16 add an advertising-ID step in run
	 * before sendRequest, which may then run on the ADID callback or Timer thread instead of this
	 * one.
	 */
	private class PostRequestThread extends Thread {
		
		private final String logTag = "PostHttpRequestThread";

		private int requestType;
		private String url = "";
		private String requestParams;
		private boolean useJsonBody;
		private JSONObject jsonBody;		
		private String extra1 ;
		private int pageIndex;		
		private String userId;
		private ParamHandler paramHandler;
		/**
		 * Reported as the response's timed-out flag; set only on SocketTimeoutException.
		 */
		private boolean success;
		private String responseBody = "";
		/**
		 * waitingForAdInfo and retryCount are read and written only under this thread object's
		 * monitor, shared by the ADID callback and the Timer task so that exactly one of them
		 * sends.
		 */
		private boolean waitingForAdInfo = true;
		private int retryCount = 0;
		public PostRequestThread(int requestType, String url, String requestParams, boolean useJsonBody) {		
			this.requestType = requestType;
			this.url = url;
			this.success = false;			
			this.useJsonBody = useJsonBody;
			this.requestParams = requestParams;
			// The video list goes out like a first offerwall page: run sets the advertising ID first.
			if (requestType == 16)
				this.pageIndex = 1;
			paramHandler = AppConfig.getInstance(HttpRequestManager.this.context).getConfig();
		}		
		
		/**
		 * Leaves paramHandler null, so run and sendRequest must not touch it for these request
		 * types.
		 */
		public PostRequestThread(int requestType, String url, JSONObject jsonBody) {
			this.requestType = requestType;
			this.url = url;
			this.success = false;			
			this.useJsonBody = true;
			this.jsonBody = jsonBody;

		}
		
		public PostRequestThread(int requestType, String url, JSONObject jsonBody, String extra1) {
			this.requestType = requestType;
			this.url = url;
			this.success = false;			
			this.useJsonBody = true;
			this.jsonBody = jsonBody;
			this.extra1 = extra1;
		}
		
		public PostRequestThread(int requestType, boolean showBack, Context context, int pageIndex, String userId, ResponseListener listener) {
			this.requestType = requestType;
			this.url = "https://rpi.offerwall.example/ap/v3/sdk/media/MediaService.svc/offerwall";
			this.success = false;
			this.paramHandler = AppConfig.getInstance(HttpRequestManager.this.context).getConfig();
			// This first build happens before the advertising ID is known; sendRequest rebuilds
			// requestParams before sending.
			this.requestParams = paramHandler.getOfferwallParameter(context, pageIndex, userId);
			this.pageIndex = pageIndex;
			this.userId = userId;
			this.retryCount = 0;
			this.waitingForAdInfo = true;

			this.useJsonBody = true;
		}

		private void sendRequest(){

			InputStream in = null;			
			HttpURLConnection conn = null;
			
			try {
				Logger.log(context, logTag, "url = " + url, 3);
				// The offerwall and video list bodies are built here, after run has set the advertising ID.
				if (requestType == 5)
					requestParams = paramHandler.getOfferwallParameter(context, pageIndex, userId);
				else if (requestType == 16)
					requestParams = paramHandler.buildParams(context, "", "");
				
				// The host part can be replaced by AppConfig.serverBaseUrl through toServerUrl,
				// including the fixed offerwall URL.
				conn = (HttpURLConnection) (new URL(toServerUrl(url))).openConnection();				
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setReadTimeout(3000);
				conn.setConnectTimeout(3000);				
				conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
				
				if (useJsonBody) {
					conn.setRequestProperty("Content-Type", "application/json");
					OutputStream out = conn.getOutputStream();
					
					// These three types send the prepared string in requestParams; every other
					// JSON type sends jsonBody, which must be non-null.
					if(requestType == 5
						||	requestType == 16
						||  requestType == 19 ){
						
						Logger.log(context, logTag, "useJsonBody parameter = " + requestParams.toString(), 3);
						// getBytes uses the platform default charset.
						out.write(requestParams.toString().getBytes());
						out.flush();
						out.close();
						in = openWithRedirectsJsonBody(conn, requestParams.toString());
					}
					else{
						Logger.log(context, logTag, "useJsonBody parameter = " + jsonBody.toString(), 3);
						out.write(jsonBody.toString().getBytes());
						out.flush();
						out.close();
						in = openWithRedirectsJsonBody(conn, jsonBody.toString());
					}
					
					
					if (in != null) {
						
						StringBuilder sb = new StringBuilder();
						BufferedReader rd = new BufferedReader(new InputStreamReader(in));
						String line = "";
						
						while ((line = rd.readLine()) != null) {
							sb.append(line);
						}
						
						responseBody = sb.toString();
						Logger.log(context, "IGAW_QA", "useJsonBody requestType : " + requestType + ", httpResponseString: "
								+ responseBody, 3);
					}
					
				} else {
					Logger.log(context, logTag, "q = " + requestParams, 3);
					
					OutputStream out = conn.getOutputStream();
					
					// Form branch: a single q field written as UTF-8, followed by the usual
					// redirect handling.
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
					writer.write("q=" + requestParams);
					writer.flush();
					writer.close();
					out.close();
					
					in = openWithRedirects(conn);
					
					if (in != null) {
						
						StringBuilder sb = new StringBuilder();
						BufferedReader rd = new BufferedReader(new InputStreamReader(in));
						String line = "";
						
						while ((line = rd.readLine()) != null) {
							sb.append(line);
						}
						
						responseBody = sb.toString();
						Logger.log(context, "IGAW_QA", "requestType : " + requestType + ", httpResponseString: " + responseBody, 3);
					}
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				// A timeout also discards any partial body so the listener sees an empty string.
				success = true;
				responseBody = "";
			} catch (Exception e) {
				e.printStackTrace();
				responseBody = "";
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (conn != null)
					conn.disconnect();
			}
			
			NetResponse response = new NetResponse();
			response.setTimedOut(success);
			response.setResponseString(responseBody);
			
			// Clears the flag that run set for type 5, after every attempt whether it succeeded or
			// failed.
			if (requestType == 5)
				paramHandler.setRequesting(false);

			if (requestType == 15)
				response.setExtra(extra1);
			
			dispatchResponse(requestType, response);
		}
		
		
		/**
		 * Types other than 5 and 16 send straight away. For those two, a page index of 1 first
		 * initializes ParamHandler, with the stored advertising ID when already initialized,
		 * otherwise with one fetched asynchronously.
		 */
		@Override
		public void run() {
			super.run();
			
			try {
				
				if (requestType == 5 || requestType == 16) {
					
					if (requestType == 5) {
						// Marks an offerwall request as in progress; cleared in sendRequest or in
						// the catch below.
						paramHandler.setRequesting(true);
					}
					
					// The first page needs the parameters initialized with the advertising ID
					if (pageIndex == 1) {
						if (paramHandler.isInitialized()) {
							Logger.log(context, logTag, "AdPOPcornParameter already initialized", 3); 
							// Re-initializes with the stored ID so the shared parameters are
							// rebuilt before this page is sent.
							paramHandler.initialize(context, paramHandler.getAdId());
							sendRequest();
						} else {
							Logger.log(context, logTag, "AdPOPcornParameter creating...", 3);


							// The call may return the ID directly or deliver it later through
							// onResult; only a null return schedules the fallback Timer.
							AdvertisingIdClient.AdInfo adInfo = DeviceIDManger.getInstance(context).getAndroidADID(context,new AdvertisingIdClient.ADIDCallbackListener() {
									@Override
									public void onResult( AdvertisingIdClient.AdInfo adInfo) {
										Logger.log(context, logTag, "onResult, adInfo : "+adInfo, 3);
										int count;
										// retryCount is 0 only while the Timer has not fired. If
										// the callback comes first (say at 1 s), it clears
										// waitingForAdInfo and sends; if the Timer fired first at
										// 3 s, retryCount is 1 and the late callback does nothing.
										synchronized (PostRequestThread.this) {
											count = retryCount;
											if (count == 0)
												waitingForAdInfo = false;
										}
										// A null adInfo still sends, with an empty advertising ID.
										if(count == 0) {
											if(adInfo != null){
												paramHandler.initialize(context, adInfo.getId());
											}
											else{
												paramHandler.initialize(context, "");
											}

											sendRequest();
										}
									}
								});



							// Send without an advertising ID if none arrives in time
							if(adInfo == null) {
								try {
									// A new Timer is created for each request that waits for the
									// ID.
									final Timer timer = new Timer();
									TimerTask t = new TimerTask() {


										@Override
										public void run() {
											// The check and update are synchronized with the
											// callback thread, so only one of the two sends.
											boolean send;
											synchronized (PostRequestThread.this) {
												send = waitingForAdInfo;
												if (send) {
													waitingForAdInfo = false;
													retryCount++;
												}
											}
											if (send){
												Logger.log(context, logTag, "AdInfo timeout", 3);
												paramHandler.initialize(context, "");
												sendRequest();
											}
											// Cancelled even when the callback already sent, so
											// the Timer's thread ends either way.
											timer.cancel();
										}
									};

									// After 3000 ms without a callback, the request is sent with
									// an empty ID. The task cancels this Timer once it has run.
									timer.schedule(t, 3000L);
								}catch (Exception e){
								}
							}

						}
					} else {
						Logger.log(context, logTag, "page index > 1 && already initialized", 3); 
						sendRequest();
					}
				} else {
					sendRequest();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// paramHandler is null here for types without one, so it is checked first.
				if (paramHandler != null)
					paramHandler.setRequesting(false);
			}	
		}		
	}
	/**
	 * Called on the main thread with the request type of the response, which in the fan-out path
	 * can differ from the type the listener was registered for.
	 */
	public interface ResponseListener {
		void onNetResponseListener(int requestType, NetResponse response);
	}
}
