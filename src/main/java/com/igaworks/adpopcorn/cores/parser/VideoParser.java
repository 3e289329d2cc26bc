/*
 * Converts video-ad server responses into Campaign objects, either one ad through parseVideoAd or
 * a list through parseVideos. Both read Result and IsTest from the top-level object, set
 * AppConfig.useStagingServer whether or not the response succeeded, and copy each key that is
 * present into the matching setter. parseVideoAd always returns a Campaign whose result flag shows
 * success, while parseVideos reports failure with null.
 */
package com.igaworks.adpopcorn.cores.parser;

import com.igaworks.adpopcorn.cores.AppConfig;
import com.igaworks.adpopcorn.cores.model.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoParser {
	public static Campaign parseVideoAd(String jsonString) {
		// Returned on every path, including parse errors, so callers check its result flag rather
		// than null; the early setResult(false) makes unparsable text or a missing Result read as
		// failure.
		Campaign resultCampaign = new Campaign();
		boolean resultFlag = false;
		try {
			resultCampaign.setResult(resultFlag);
			
			JSONObject json = new JSONObject(jsonString);
			if(json.has("Result")){
				resultFlag = json.getBoolean("Result");
				resultCampaign.setResult(resultFlag);
			}
			
			if(json.has("IsTest")){
				AppConfig.useStagingServer = json.getBoolean("IsTest");
			}
			if(json.has("ResultCode")){
				resultCampaign.setResultCode(json.getInt("ResultCode"));
			}
			if(json.has("ResultMsg")){
				resultCampaign.setResultMsg(json.getString("ResultMsg"));
			}
			
			// ResultCode and ResultMsg are copied before this return, so a failed response still
			// carries them.
			if(resultFlag == false){
				return resultCampaign;
			}

			// These keys are guarded only by has(), so a value of the wrong type, such as
			// non-numeric AverageRating, throws into the catch.
			if (json.has("LandscapeImageURL")) {
				resultCampaign.setLandscapeImageURL(json.getString("LandscapeImageURL"));
			}
			if (json.has("IconImageURL")) {
				resultCampaign.setIconImageURL(json.getString("IconImageURL"));
			}
			// The single ad takes its title from Name, while list entries in parseVideos use
			// Title.
			if (json.has("Name")) {
				resultCampaign.setTitle(json.getString("Name"));
			}
			if (json.has("Desc")) {
				resultCampaign.setDesc(json.getString("Desc"));
			}
			if (json.has("VideoURL")) {
				resultCampaign.setVideoURL(json.getString("VideoURL"));
			}
			if (json.has("RedirectURL")) {
				resultCampaign.setRedirectURL(json.getString("RedirectURL"));
			}
			if (json.has("AverageRating")) {
				resultCampaign.setAverageRating(json.getDouble("AverageRating"));
			}

			if (json.has("NumberOfDownloads") && !json.isNull("NumberOfDownloads")) {
				resultCampaign.setNumberOfDownloads(json.getString("NumberOfDownloads"));
			}
			
			if (json.has("ADType")) {
				resultCampaign.setAdType(json.getInt("ADType"));
			}
			if(json.has("ClickAction") && !json.isNull("ClickAction")){
				resultCampaign.setClickAction(json.getString("ClickAction"));}

			if(json.has("Auth") && !json.isNull("Auth")){
				resultCampaign.setAuth(json.getString("Auth"));}

			if(json.has("Key") && !json.isNull("Key")){
				resultCampaign.setKey(json.getString("Key"));}

			if(json.has("AutoRedirect") && !json.isNull("AutoRedirect")){
				resultCampaign.setAutoRedirect(json.getBoolean("AutoRedirect"));}
			
		} catch(Exception e) {
			e.printStackTrace();
			// Fields set before the failure stay on the returned object, and the result flag keeps
			// whatever was already read.
			return resultCampaign;
		}
		return resultCampaign;
	}

	public static List parseVideos(String jsonString) throws JSONException {
		// Parsed outside the try, so text that is not a JSON object throws JSONException to the
		// caller rather than returning null.
		JSONObject jsonObj = new JSONObject(jsonString);

		try {
			boolean resultFlag = false;
			
			if(jsonObj.has("Result")){
				resultFlag =  jsonObj.getBoolean("Result");
			}
			
			if(jsonObj.has("IsTest")){
				AppConfig.useStagingServer = jsonObj.getBoolean("IsTest");
			}
			
			if (!resultFlag) {
				return null;
			}
			
			// getJSONArray throws when Videos is missing or not an array, and the catch turns that
			// into null; an empty array also falls through to null, so callers never receive an
			// empty list.
			if(jsonObj.getJSONArray("Videos").length() > 0){
				JSONArray list = new JSONArray(jsonObj.getString("Videos"));
				if (list == null)
					return null;
	
				List videos = new ArrayList();
				// Every element is added without filtering, in server order, and a bad field in
				// any element discards the whole list.
				for (int i = 0; i < list.length(); i++) {
					Campaign video = new Campaign();
					JSONObject element = list.getJSONObject(i);
	
					if (element.has("LandscapeImageURL")) {
						video.setLandscapeImageURL(element.getString("LandscapeImageURL"));
					}
					if (element.has("IconImageURL")) {
						video.setIconImageURL(element.getString("IconImageURL"));
					}
					if (element.has("Title")) {
						video.setTitle(element.getString("Title"));
					}
					if (element.has("Desc")) {
						video.setDesc(element.getString("Desc"));
					}
					if (element.has("VideoURL")) {
						video.setVideoURL(element.getString("VideoURL"));
					}
					if (element.has("RedirectURL")) {
						video.setRedirectURL(element.getString("RedirectURL"));
					}
					if (element.has("AverageRating")) {
						video.setAverageRating(element.getDouble("AverageRating"));
					}
					if (element.has("NumberOfDownloads") && !element.isNull("NumberOfDownloads")) {
						video.setNumberOfDownloads(element.getString("NumberOfDownloads"));
					}
					if (element.has("ADType")) {
						video.setAdType(element.getInt("ADType"));
					}
					if(element.has("ClickAction") && !element.isNull("ClickAction")){
						video.setClickAction(element.getString("ClickAction"));}

					if(element.has("Auth") && !element.isNull("Auth")){
						video.setAuth(element.getString("Auth"));}

					if(element.has("Key") && !element.isNull("Key")){
						video.setKey(element.getString("Key"));}

					if(element.has("AutoRedirect") && !element.isNull("AutoRedirect")){
						video.setAutoRedirect(element.getBoolean("AutoRedirect"));}

					// VideoImpression and Reward are read only for list entries; parseVideoAd does
					// not read them.
					if(element.has("VideoImpression") && !element.isNull("VideoImpression")){
						video.setVideoImpression(element.getString("VideoImpression"));}

					if(element.has("Reward") && !element.isNull("Reward")){
						video.setReward(element.getString("Reward"));}
					
					videos.add(video);
				}
	
				return videos;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}

		return null;
	}
}
