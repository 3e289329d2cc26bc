/*
 * Offers two ways to recharge cookies, watching a video ad or buying the "cookie_unlimited"
 * product through Google billing, and returns the outcome to the caller. The Google path opens
 * PurchaseManager, waits on event 2 until it leaves the Opening state, queries inventory, and then
 * reacts to dispatcher events 3, 4 and 5 through onBillingInitResult, onPurchaseResult and
 * onConsumeResult. Any pending purchase data is posted to the server, then consumed, and only then
 * is a new purchase requested. The video path sets videoRewarded from the ad callback, and
 * onResume finishes the popup. Every outcome except a background tap goes through
 * finishWithResult.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.util.DialogHelper;
import app.util.JsonUtils;

import app.command.Command;
import app.command.EventDispatcher;
import app.command.ServerRequest;

import com.qualavik.mylittlepet.billing.PurchaseManager;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.ExclamationManager;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.videoad.TapjoyVideoAd;
import com.qualavik.mylittlepet.videoad.VideoAdBase;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 엄마에게 과자 충전 팝업
 *
 */
public class MammaChargeActivity extends BaseActivity
        implements View.OnClickListener, Command.CommandListener, EventDispatcher.EventObserver, VideoAdBase.VideoAdResultListener {
    /**
     * Owner id passed to PurchaseManager.init and to every close call here, so the same value must
     * be used throughout.
     */
    final int billingOwnerId = "MammaChargeActivity".hashCode();

    final String productId = "cookie_unlimited";
    final int defaultCount = 1;
    /**
     * Read from the launching intent and echoed back in the result; when null the popup switches
     * to the unlimited-purchase text and hides the video button.
     */
    String purpose;
    /**
     * Set only by a successful ad callback and cleared in onResume, so the reward is delivered
     * once when the activity comes back to the front.
     */
    boolean videoRewarded;
    VideoAdBase videoAd = null;

    protected void bindButtons() {
        findViewById(R.id.btn_tapjoy).setOnClickListener(this);
        findViewById(R.id.btn_google).setOnClickListener(this);
        findViewById(R.id.popup_bg).setOnClickListener(this);
    }

    /**
     * Result code is RESULT_OK only on success; the extras carry purpose, isVideo and isSucceeded.
     * When the caller passed fireEvent=true, the same intent is also dispatched as event 85 before
     * the activity closes.
     */
    void finishWithResult(boolean isSucceeded, boolean isVideo) {
        Intent intent = new Intent();
        intent.putExtra("purpose", purpose);
        intent.putExtra("isVideo",  isVideo);
        intent.putExtra("isSucceeded", isSucceeded);

        setResult(isSucceeded ? RESULT_OK : RESULT_CANCELED, intent);
        if (getIntent().getBooleanExtra("fireEvent", false)) {
            EventDispatcher.getInstance().dispatchEvent(85, intent);
        }
        finish();
    }

    @Override
    protected String getScreenName() {
        return "recharge_mamma";
    }
	
	/**
	 * Handles the SyncPurchaseInfo reply (tag 1). On error the user can retry the sync or give up
	 * as a failed purchase.
	 */
	void onSyncResult(ServerRequest command) {
		if (command.getErrorCode() != 0) {
			DialogHelper.showAlertConfirm(this, false, command.getErrorMsg(),
					AppUtils.getResString(R.string.common_button_retry),
					AppUtils.getResString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							syncPurchaseInfo();	// 다시 시도
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finishWithResult(false, false); // 구매 실패 처리
						}
					});
			
		} else {
			// The progress shown here stays up through consumePurchase and is hidden by
			// onConsumeResult.
			DialogHelper.showProgress(this);
			
			ProfileManager.getInstance().setLoginData(command.getBody(), false);	// fire event 하지않는다
			PurchaseManager.getInstance().consumePurchase(this);

            ExclamationManager.getInstance().resetExclamation(ExclamationData.Kind.CookieCharge);
        }
	}

    /**
     * Created once in onCreate; showVideoAd relies on it being non-null, and releaseVideoAd clears
     * it in onDestroy.
     */
    void initVideoAd() {
        this.videoAd = new TapjoyVideoAd("VideoAd");
        this.videoAd.init(this, null);
    }

    void releaseVideoAd() {
        if (this.videoAd != null) {
            this.videoAd.close();
            this.videoAd = null;
        }
    }

    void showVideoAd() {
        this.videoAd.start(this, this);
    }

    @Override
    public void onVideoAdResult(boolean succeeded, boolean rewarded) {
        // The ad callback can arrive after the popup is destroyed, when showing dialogs would
        // fail.
        if (destroyed) return;

        // On failure the message depends on the rewarded flag: true shows the no-video-ad text,
        // false the server-error text; both end as a failed video result.
        if (!succeeded) {
            DialogHelper.hideProgress(this);
            DialogHelper.showAlertOK(this,
                    getString(rewarded ? R.string.mycookie_alert_no_video_ad : R.string.json_err_server_error),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithResult(false, true);
                        }
                    });
        } else {
            // Success does not finish here; onResume completes the flow once the ad screen has
            // closed.
            this.videoRewarded = true;
        }
    }
	
	/**
	 * On failure the retry runs queryOwnedItems again rather than consuming directly; on success
	 * the flow moves on to checkIncompletePurchase.
	 */
	void onConsumeResult(boolean isSucceeded) {
		DialogHelper.hideProgress(this);
		if (!isSucceeded) {
			DialogHelper.showAlertConfirm(this, true, getString(R.string.park_alert_retry_transaction),
					R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							queryOwnedItems();	// 다시 시도
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 구매 실패 처리
							finishWithResult(false, false);
						}
					});
			return;
		}

        checkIncompletePurchase();
	}

	void onBillingInitResult(boolean isSucceeded) {
		DialogHelper.hideProgress(this);
		
		if (isSucceeded) {
			syncPurchaseInfo();	// 구글 결제 정보 Sync 후 초기화
		} else
			finishWithResult(false, false);
		
	}
	
	/**
	 * On failure the retry attempts a consume; cancel has no listener, so the dialog just closes
	 * and the popup stays open for another try.
	 */
	void onPurchaseResult(boolean isSucceeded) {
		DialogHelper.hideProgress(this);
		if (!isSucceeded) {
			// 결제 실패 처리
			DialogHelper.showAlertConfirm(this, true, getString(R.string.park_alert_retry_transaction),
				R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 구매 복원 처리
						DialogHelper.showProgress(MammaChargeActivity.this);
						PurchaseManager.getInstance().consumePurchase(MammaChargeActivity.this);
					}
				}, null);
		} else {
                DialogHelper.showAlertOK(this, getString(R.string.mamma_alert_purchased), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(true, false);
                    }
                });
        }
	}

	/**
	 * Does nothing while purchase data is still pending. The observer is registered before init so
	 * the state change on event 2 cannot be missed.
	 */
	void startGooglePurchase() {
		if (PurchaseManager.getInstance().getPurchaseData() == null) {
			DialogHelper.showProgress(MammaChargeActivity.this);
	
			// 기존 결제 모듈이 사용중이면 닫고 새 객체를 생성하게끔 한다.
			PurchaseManager.getInstance().close(billingOwnerId);
			
			// PurchaseManager가 open 처리되고 나서 상품 조회를 하자
			EventDispatcher.getInstance().registerObserver(2, new EventDispatcher.EventObserver() {
				public void onEventDispatched(int eventType, Object eventData) {
					PurchaseManager.PurchaseState state = PurchaseManager.getInstance().getState();
					// Opening is an intermediate state; the observer waits for the next event and
					// unregisters itself only on a settled state.
					if (state == PurchaseManager.PurchaseState.Opening)
						return;
					
					DialogHelper.hideProgress(MammaChargeActivity.this);
					
					// 옵저버 해제
					EventDispatcher.getInstance().unregisterObserver(2, this);
					
					// Opened continues to inventory; any other state closes the module and ends as
					// a failed purchase.
					if (state == PurchaseManager.PurchaseState.Opened) {
						queryOwnedItems();
					} else {
						PurchaseManager.getInstance().close(billingOwnerId);

						DialogHelper.showAlertOK(MammaChargeActivity.this, getString(R.string.pet_alert_error_billing_module), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 결제 모듈 초기화 실패
								finishWithResult(false, false);
							}
						});
					}
				}
			});
			PurchaseManager.getInstance().init(MammaChargeActivity.this, PurchaseManager.StoreType.Google, billingOwnerId);
		}
	}
	
	/**
	 * Queries only productId; the progress shown here is hidden by the handlers of the following
	 * billing events.
	 */
	void queryOwnedItems() {
		 DialogHelper.showProgress(MammaChargeActivity.this);
		 
		 ArrayList<String> sIdList = new ArrayList<String>();
		 sIdList.add(productId);
		 PurchaseManager.getInstance().queryInventory(sIdList);
	}
	
	/**
	 * Tag 1 routes the reply through onCommandCompleted to onSyncResult. Each key of the pending
	 * purchase JSON is sent as a string POST variable; with no pending data the request goes out
	 * with no body variables.
	 */
	void syncPurchaseInfo() {
		DialogHelper.showProgress(MammaChargeActivity.this);
		
		ServerRequest command = new ServerRequest(this, AppUtils.getAPIUrl("SyncPurchaseInfo"));
		command.setTag(1);
		
		// 구글 구매 정보를 Post body로 전송한다
		JSONObject purchaseInfo = PurchaseManager.getInstance().getPurchaseData();
		if (purchaseInfo != null) {
			Iterator<String> infoNames = purchaseInfo.keys();
			while (infoNames.hasNext()) {
				String name = infoNames.next();
				command.addPostBodyVariable(name, JsonUtils.getJsonString(purchaseInfo, name));
			}
		}
		command.setOnCommandResult(this);
		command.execute();
	}

    /**
     * After a consume, leftover purchase data means an unfinished transaction, and the user can
     * complete it by syncing or cancel; otherwise a new purchase of productId is requested,
     * passing 4.
     */
    void checkIncompletePurchase() {
        // 결제 내역이 없으면 구매 한다
        JSONObject purchaseInfo = PurchaseManager.getInstance().getPurchaseData();
        if (purchaseInfo != null) {
            DialogHelper.showAlertConfirm(this, true, getString(R.string.park_alert_has_incomplete_transaction),
                    R.string.common_button_complete, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            syncPurchaseInfo();	// Sync 요청하여 처리
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 구매 실패 처리
                            finishWithResult(false, false);
                        }
                    });
        } else {
            DialogHelper.showProgress(this);

            PurchaseManager.getInstance().requestPurchase(this, productId, 4);
        }
    }

    /**
     * PurchaseManager sees the result before the base class, so billing flow results reach it.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// InApp 관련 결과 처리
        PurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View view) {
    	switch(view.getId()) {
    	case R.id.btn_tapjoy:
			// The progress is hidden by onVideoAdResult on failure, or disappears when the
			// activity finishes after a reward.
			DialogHelper.showProgress(this);
			showVideoAd();
			break;
    	case R.id.btn_google:
    		startGooglePurchase();
    		break;
    	// Any other view, in practice popup_bg, closes without finishWithResult, so no extras are
    	// set and event 85 is not fired.
    	default:
    		this.finish();
    		break;
    	}
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		DialogHelper.hideProgress(this);
		// Progress is hidden for every command, but only tag 1 has a handler.
		switch(cmd.getTag()) {
		case 1:
			onSyncResult((ServerRequest)cmd);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.popup_mammacharge);

		purpose = getIntent().getStringExtra("purpose");
		if (purpose == null) {
            TextView tvInfo = (TextView) findViewById(R.id.tv_info);
            tvInfo.setText(R.string.mamma_purchase_unlimited);

			findViewById(R.id.btn_tapjoy).setVisibility(View.GONE);
        }

		bindButtons();

        initVideoAd();

        // register event
        EventDispatcher.getInstance().registerObserver(3, this);
        // Events 3, 4, 5 and 83 are routed to onEventDispatched; onDestroy must unregister the
        // same four ids.
        EventDispatcher.getInstance().registerObserver(4, this);
        EventDispatcher.getInstance().registerObserver(5, this);
        EventDispatcher.getInstance().registerObserver(83, this);
	}

    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	EventDispatcher.getInstance().unregisterObserver(3, this);
    	EventDispatcher.getInstance().unregisterObserver(4, this);
    	EventDispatcher.getInstance().unregisterObserver(5, this);
    	EventDispatcher.getInstance().unregisterObserver(83, this);

        // The ad and the billing session tied to billingOwnerId are released together with the
        // observers.
        releaseVideoAd();

		// 결제 모듈 제거
		PurchaseManager.getInstance().close(billingOwnerId);
	}

	@Override
	public void onEventDispatched(int eventType, Object eventData) {
		// Events 3 to 5 must carry a Boolean; a null payload would throw when unboxed, and any
		// other type throws ClassCastException.
		switch(eventType) {
		case 3:
			onBillingInitResult((Boolean)eventData);
			break;
		case 4:
			onPurchaseResult((Boolean)eventData);
			break;
		case 5:
			onConsumeResult((Boolean)eventData);
			break;
		case 83:
            handleIapStatusChanged(true);
			break;
		}
	}

    /**
     * Event 83: the video ad was closed. The reward is handed back in onResume (videoRewarded).
     */
    protected void handleIapStatusChanged(boolean changed) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before finishing so a second resume cannot deliver the reward again.
        if (videoRewarded) {
            videoRewarded = false;

            finishWithResult(true, true);
        }
    }
}
