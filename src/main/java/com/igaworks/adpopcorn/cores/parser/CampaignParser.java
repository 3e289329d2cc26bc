/*
 * Turns a campaign-list server response into a list of AdItem objects for this device and drops
 * offers whose package targeting does not match the installed apps. parseCampaigns reads the
 * response header first. From it, it sets AppConfig's staging flag and the shared static paging
 * and result fields, and it may reset stored signatures. It then walks the scheduled list and then
 * the regular list into one list, keeping or dropping each entry through isPackageInstalled checks
 * against the PackageManager. A parse error anywhere discards the whole result and yields null.
 */
package com.igaworks.adpopcorn.cores.parser;

import android.content.Context;
import android.content.pm.PackageManager;

import com.igaworks.adpopcorn.cores.AppConfig;
import com.igaworks.adpopcorn.cores.model.AdItem;
import com.igaworks.dao.IgawSignatureManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignParser {
	/**
	 * Static and shared by every call, so callers read it after parseCampaigns returns; it is
	 * overwritten only when the key is present, and because it is read after the Result check, a
	 * failed response leaves the previous page count and filter key in place.
	 */
	public static int totalPageIdx = 0;
	public static String filteredKey = "";
	/**
	 * Unlike totalPageIdx and filteredKey, this is assigned before the Result check, so it also
	 * reflects a response whose Result is false.
	 */
	public static int resultCode = 0;
	
	public static List parseCampaigns(Context ctx, String jsonString) {
		List campaigns = null;
		try {
			// Wrapping the text in brackets lets one JSONArray parse accept the bare object; empty
			// input becomes "[]" and returns early, and null input becomes "[null]", whose first
			// element is not an object, so getJSONObject throws and the method returns null.
			String json = "[" + jsonString + "]";
			if (json.equalsIgnoreCase("[]")) { 
				return null; 
			}
			JSONArray jsonArray = new JSONArray(json);
			JSONObject resultObj = new JSONObject();
			resultObj = jsonArray.getJSONObject(0);

			boolean resultFlag = false;
			// Shared by all campaigns below; reset before each regular campaign is read
			String packageName = "";
			int partiTypeCode = 0;
			// Applied before the Result check, so even a failed response switches
			// AppConfig.useStagingServer.
			if(resultObj.has("IsTest")){
				AppConfig.useStagingServer = resultObj.getBoolean("IsTest");
			}
			if(resultObj.has("Result")){
				resultFlag =  resultObj.getBoolean("Result");
			}
			if(resultObj.has("ResultCode")){
				resultCode =  resultObj.getInt("ResultCode");
			}
			// A response without Result counts as failed, because resultFlag starts false.
			if(resultFlag == false){
				return null;
			}

			if (resultObj.has("TotalPageIdx")) {
				totalPageIdx = resultObj.getInt("TotalPageIdx");
			}

			if (resultObj.has("FilteredKey")) {
				filteredKey = resultObj.getString("FilteredKey");
			}

			if (resultObj.has("ResetSgn")) {
				boolean resetSgn = resultObj.getBoolean("ResetSgn");
				// Runs only on a successful response and before any campaign is read, so the reset
				// has already happened even if a later campaign field fails and the call returns
				// null.
				if (resetSgn) {
					IgawSignatureManager.resetSgn(ctx);
				}
			}

			if(resultObj.has("ScheduledCampaigns") && !resultObj.isNull("ScheduledCampaigns")){
				// getJSONArray throws when the value is not an array; that reaches the outer catch
				// and the whole call returns null. The array is then reparsed from its string
				// form.
				if(resultObj.getJSONArray("ScheduledCampaigns").length() > 0){
					JSONArray campaignsArray = new JSONArray(resultObj.getString("ScheduledCampaigns"));
					if (campaignsArray != null) {
						if (campaigns == null) {
							campaigns = new ArrayList();
						}

						for (int i=0; i<campaignsArray.length(); i++) {
							AdItem adItem = new AdItem();
							JSONObject campaignObj = campaignsArray.getJSONObject(i);

							if (campaignObj.has("IconImgURL") && !campaignObj.isNull("IconImgURL")) {
								adItem.setIconImgURL(campaignObj.getString("IconImgURL"));}
							
							if (campaignObj.has("Key") && !campaignObj.isNull("Key")) {
								adItem.setKey(campaignObj.getString("Key"));}
							
							if (campaignObj.has("PackageName") && !campaignObj.isNull("PackageName")) {
								packageName = campaignObj.getString("PackageName");
								adItem.setPackageName(packageName);
							}
							
							if(campaignObj.has("PartiTypeCode") && !campaignObj.isNull("PartiTypeCode")){
								partiTypeCode = campaignObj.getInt("PartiTypeCode");
								adItem.setPartiTypeCode(partiTypeCode);}
							 
							// Check Target Package Name
							boolean targetResult = true;
							try{
								if (campaignObj.has("TargetPackageName") && !campaignObj.isNull("TargetPackageName")) {
									String targetPackageNameString = campaignObj.getString("TargetPackageName");
									if(targetPackageNameString != null && targetPackageNameString.length() > 0){
										// Scheduled entries give targets as one comma-separated
										// string. For example, " com.a , com.b" splits into two
										// names that are trimmed, and if only com.b is installed
										// the loop reaches it, sets true and stops. A string of
										// only commas splits to an empty array, so the campaign
										// stays unrestricted.
										String[] targetPackageNames = targetPackageNameString.split(",");
				
										if(targetPackageNames != null && targetPackageNames.length > 0){
											// Starting at false means a non-empty list with no
											// installed package, or with only blank entries such
											// as " , ", drops the campaign.
											targetResult = false;
											int j=0;
											do {
												targetPackageNames[j] = targetPackageNames[j].trim();
												try{
													if(targetPackageNames[j] != null && targetPackageNames[j].length() > 0){
														targetResult = isPackageInstalled(ctx, targetPackageNames[j]);
														if(targetResult){ break; }
													}
												}catch(Exception e){ targetResult = false; }
												j++;
											} while (j < targetPackageNames.length);
										}
									}
								}
							}catch(Exception e){
								// keep the result reached so far
							}
							// Check Target Package Name [End] //
							
							// Check Detarget Package Name
							boolean detargetResult = targetResult;
							try{
								// Detargeting is checked only when targeting passed; one installed
								// listed package is enough to exclude the campaign.
								if(detargetResult){
									if (campaignObj.has("DetargetPackageName") && !campaignObj.isNull("DetargetPackageName")) {
										String detargetPackageNameString = campaignObj.getString("DetargetPackageName");
										if(detargetPackageNameString != null && detargetPackageNameString.length() > 0){
											String[] detargetPackageNames = detargetPackageNameString.split(",");
											
											if(detargetPackageNames != null && detargetPackageNames.length > 0){
												int j=0;
												do {
													detargetPackageNames[j] = detargetPackageNames[j].trim();
													try{
														if(detargetPackageNames[j] != null && detargetPackageNames[j].length() > 0
																&& isPackageInstalled(ctx, detargetPackageNames[j])){
															detargetResult = false; break;
														}
													}catch(Exception e){ detargetResult = true; }
													j++;
												} while (j < detargetPackageNames.length);
											}
										}
									}
								}
							}catch(Exception e){
								// keep the result reached so far
							}
							// Check Detarget Package Name [End] //
							
							if (campaignObj.has("Reward") && !campaignObj.isNull("Reward")) {
								adItem.setReward(campaignObj.getString("Reward"));}
							
							if (campaignObj.has("Title") && !campaignObj.isNull("Title")) {
								adItem.setTitle(campaignObj.getString("Title"));}
							
							if (campaignObj.has("ScheduleTime") && !campaignObj.isNull("ScheduleTime")) {
								adItem.setScheduleTime(campaignObj.getString("ScheduleTime"));}
							
							if (campaignObj.has("ScheduleTypeCode") && !campaignObj.isNull("ScheduleTypeCode")) {
								adItem.setScheduleTypeCode(campaignObj.getInt("ScheduleTypeCode"));}
							
							// Scheduled items are marked true here and regular items false below,
							// so consumers can tell them apart in the combined list.
							adItem.setScheduled(true);
							
							if(detargetResult){
								campaigns.add(adItem);
							}
						}
					}
				}
			}
			
			
			if (resultObj.has("Campaigns") && !resultObj.isNull("Campaigns")) {
				// If Campaigns is missing, null or empty, control falls through to the final
				// return, so scheduled items collected above are still returned.
				if(resultObj.getJSONArray("Campaigns").length() > 0){
					JSONArray campaignsArray = new JSONArray(resultObj.getString("Campaigns"));
					if (campaignsArray == null) {
						return null;
					}
					
					// The list from the scheduled pass is reused, so scheduled items come first in
					// the result.
					if (campaigns == null) {
						campaigns = new ArrayList();
					}
					
					for (int i=0; i<campaignsArray.length(); i++) {
						AdItem adItem = new AdItem();
						JSONObject campaignObj = campaignsArray.getJSONObject(i);
						packageName = "";
						partiTypeCode = 0;

						if (campaignObj.has("Auth") && !campaignObj.isNull("Auth")) {
							adItem.setAuth(campaignObj.getString("Auth"));}
						
						if (campaignObj.has("Desc") && !campaignObj.isNull("Desc")) {
							adItem.setDesc(campaignObj.getString("Desc"));}
						
						if (campaignObj.has("IconImgURL") && !campaignObj.isNull("IconImgURL")) {
							adItem.setIconImgURL(campaignObj.getString("IconImgURL"));}
						
						if (campaignObj.has("IsChoiceOffer") && !campaignObj.isNull("IsChoiceOffer")) {
							adItem.setChoiceOffer(campaignObj.getBoolean("IsChoiceOffer"));}
						
						if (campaignObj.has("Key") && !campaignObj.isNull("Key")) {
							adItem.setKey(campaignObj.getString("Key"));}
						
						if (campaignObj.has("PackageName") && !campaignObj.isNull("PackageName")) {
							packageName = campaignObj.getString("PackageName");
							adItem.setPackageName(packageName);
						}
						
						if(campaignObj.has("PartiTypeCode") && !campaignObj.isNull("PartiTypeCode")){
							partiTypeCode = campaignObj.getInt("PartiTypeCode");
							adItem.setPartiTypeCode(partiTypeCode);}

						if (campaignObj.has("BadgeTypeCode") && !campaignObj.isNull("BadgeTypeCode")) {
							adItem.setBadgeTypeCode(campaignObj.getInt("BadgeTypeCode"));}
						
						if (campaignObj.has("IsOverseaOffer") && !campaignObj.isNull("IsOverseaOffer")) {
							adItem.setOverseaOffer(campaignObj.getBoolean("IsOverseaOffer"));}
						

						// Check Target Package Name
						boolean targetResult = true;
						try{
							if (campaignObj.has("TargetPackageName") && !campaignObj.isNull("TargetPackageName")) {
								String targetPackageNameString = campaignObj.getString("TargetPackageName");
								if(targetPackageNameString != null && targetPackageNameString.length() > 0){
									// In the regular list, targets are JSON array text such as
									// ["com.a","com.b"], not a comma-separated string. Text that
									// fails to parse here throws before targetResult is set to
									// false; the catch swallows it, and the campaign stays
									// untargeted.
									JSONArray targetPackageNamesArray = new JSONArray(targetPackageNameString);
									String[] targetPackageNames = new String[targetPackageNamesArray.length()];
									for(int k=0; k<targetPackageNamesArray.length(); k++){
										targetPackageNames[k] = targetPackageNamesArray.getString(k);	
									}
									
									if(targetPackageNames != null && targetPackageNames.length > 0){
										targetResult = false;
										int j=0;
										do {
											targetPackageNames[j] = targetPackageNames[j].trim();
											try{
												if(targetPackageNames[j] != null && targetPackageNames[j].length() > 0){
													targetResult = isPackageInstalled(ctx, targetPackageNames[j]);
													if(targetResult){ break; }
												}
											}catch(Exception e){ targetResult = false; }
											j++;
										} while (j < targetPackageNames.length);
									}
								}
							}
						}catch(Exception e){
							// keep the result reached so far
						}
						// Check Target Package Name [End] //
						
						// Check Detarget Package Name
						boolean detargetResult = targetResult;
						try{
							if(detargetResult){
								if (campaignObj.has("DetargetPackageName") && !campaignObj.isNull("DetargetPackageName")) {
									String detargetPackageNameString = campaignObj.getString("DetargetPackageName");
									if(detargetPackageNameString != null && detargetPackageNameString.length() > 0){
										// As with targets, text that is not a JSON array throws
										// before any check runs, so detargetResult keeps the
										// target outcome.
										JSONArray detargetPackageNamesArray = new JSONArray(detargetPackageNameString);
										String[] detargetPackageNames = new String[detargetPackageNamesArray.length()];
										for(int k=0; k<detargetPackageNamesArray.length(); k++){
											detargetPackageNames[k] = detargetPackageNamesArray.getString(k);	
										}
										
										if(detargetPackageNames != null && detargetPackageNames.length > 0){
											int j=0;
											do {
												detargetPackageNames[j] = detargetPackageNames[j].trim();
												try{
													if(detargetPackageNames[j] != null && detargetPackageNames[j].length() > 0
															&& isPackageInstalled(ctx, detargetPackageNames[j])){
														detargetResult = false; break;
													}
												}catch(Exception e){ detargetResult = true; }
												j++;
											} while (j < detargetPackageNames.length);
										}
									}
								}
							}
						}catch(Exception e){
							// keep the result reached so far
						}
						// Check Detarget Package Name [End] //
						
						if (campaignObj.has("Reward") && !campaignObj.isNull("Reward")) {
							adItem.setReward(campaignObj.getString("Reward"));}
						
						if (campaignObj.has("Title") && !campaignObj.isNull("Title")) {
							adItem.setTitle(campaignObj.getString("Title"));}
						
						if (campaignObj.has("IsSpecialOffer") && !campaignObj.isNull("IsSpecialOffer")) {
							adItem.setSpecialOffer(campaignObj.getBoolean("IsSpecialOffer"));}
						
						if (campaignObj.has("SpecialOfferImgURL") && !campaignObj.isNull("SpecialOfferImgURL")) {
							adItem.setSpecialOfferImgURL(campaignObj.getString("SpecialOfferImgURL"));}
						
						if (campaignObj.has("RewardCondition") && !campaignObj.isNull("RewardCondition")) {
							adItem.setRewardCondition(campaignObj.getString("RewardCondition"));}
						
						if (campaignObj.has("UseRedirectURL") && !campaignObj.isNull("UseRedirectURL")) {
							adItem.setUseRedirectURL(campaignObj.getBoolean("UseRedirectURL"));}
						
						if (campaignObj.has("RedirectURL") && !campaignObj.isNull("RedirectURL")) {
							adItem.setRedirectURL(campaignObj.getString("RedirectURL"));}
						
						adItem.setScheduled(false);
						
						// Code 10 ignores target and detarget results and keeps the item only if
						// its own packageName is installed. These two values are reset for each
						// campaign, so a campaign lacking them is judged on its own defaults.
						if(partiTypeCode == 10){
							if (isPackageInstalled(ctx, packageName)){
								campaigns.add(adItem);
							}
						}else{
							if(detargetResult){
								campaigns.add(adItem);
							}
						}
					}

					// The returned list can be empty when every campaign was filtered out.
					return campaigns;
				}
			}
		} catch (JSONException e) {
			// A single type mismatch in any campaign, such as a non-numeric PartiTypeCode, aborts
			// the whole parse and lands here.
			e.printStackTrace();
			return null;
		} catch (Exception e1) {
			return null;
		}

		return campaigns;
	}
	
	private static boolean isPackageInstalled(Context ctx, String packageName) {
		boolean result = false;
		try{
			PackageManager pm = ctx.getPackageManager();	
			// getApplicationInfo throws when the package is absent; any exception counts as not
			// installed.
			pm.getApplicationInfo(packageName, 0);
			result = true;
		}catch(Exception e){}
		
		return result;
	}
}
