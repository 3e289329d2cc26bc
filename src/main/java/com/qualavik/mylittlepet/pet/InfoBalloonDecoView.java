/*
 * Information balloon for the pet, built either from a PetBalloon whose text begins with a data
 * tag or from a notification Intent. The tag path looks up the text in NewsManager and picks a
 * background and an optional detail link from the tag prefix. The Intent path reads the
 * notification message and always offers an action link. buildContent() parses the text into a
 * PetBalloonView inside the inflated layout and shows a link button when there is a URL or an
 * Intent. Closing is requested from the control as a "hideBalloon" event rather than done
 * directly.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.DisplayUtils;
import com.qualavik.mylittlepet.core.NewsManager;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.notification.PushNotifier;

public class InfoBalloonDecoView extends BalloonDecoViewBase {
    enum InfoType {
        News,
        Weather,
        PetInfo,
        Help,
        Fortune,
        Saying,
        Noti,
    }

    /**
     * Set by loadNewsData() or loadNotiData() during construction, so they are ready before show()
     * calls buildContent().
     */
    InfoType infoType;
    int backgroundRes;
    FrameLayout balloonLayout;
    String newsText, linkUrl;
    String linkLabel;
    boolean hasLink;
    Intent intent;

    public InfoBalloonDecoView(Context context, boolean overlay, DecoControl control, PetBalloon balloon, PetBalloonView.BalloonTagDecoder listener) {
        super(context, overlay, control, balloon, listener);
        loadNewsData();
    }

    public InfoBalloonDecoView(Context context, boolean overlay, DecoControl control, Intent intent, PetBalloonView.BalloonTagDecoder listener) {
        super(context, overlay, control, null, listener);
        this.intent = intent;
        loadNotiData();
    }

    @Override
    protected boolean usesAbsolutePosition() {
        return false;
    }

    @Override
    protected boolean buildContent() {
        PetBalloonView balloonContent = new PetBalloonView(getContext(), true);
        // A text that does not parse makes buildContent() and therefore show() return false, so
        // nothing is attached.
        if (!balloonContent.parsePetBalloonText(newsText, listener)) {
            return false; // invalid balloon
        }

        balloonLayout = (FrameLayout) inflateView(R.layout.view_info_balloon);
        contentView = balloonLayout;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER_HORIZONTAL;
        ((FrameLayout)balloonLayout.findViewById(R.id.text_info_detail_container)).addView(balloonContent, params);
        View v = balloonLayout.findViewById(R.id.layer_balloon);
        v.setBackgroundResource(backgroundRes);

        hasLink = false;
        // Either a URL (weather) or an Intent (notification) makes the link button visible;
        // otherwise it keeps the visibility from the layout.
        if (linkUrl != null || intent != null) {
            hasLink = true;
            TextView textView = (TextView) balloonLayout.findViewById(R.id.btn_balloon_link);
            textView.setText(linkLabel);
            textView.setVisibility(VISIBLE);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLink();
                }
            });
        }

        // Tapping the balloon body opens the Intent when there is one, but only closes the balloon
        // for URL links; the URL needs the button.
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (intent != null) {
                    openLink();
                } else {
                    hideBalloon();
                }
            }
        });
        this.addView(balloonLayout , new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Size of the whole decoration, including the balloon's background and the link button.
        this.viewSize = DisplayUtils.getViewSize(this);
        return true;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started from a
     * non-Activity context; the balloon is closed after either kind of link.
     */
    void openLink() {
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } else {
            AppUtils.executeUrl(getContext(), linkUrl);
        }
        hideBalloon();
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.InfoBalloon;
    }

    String getInfoTypeStr() {
        switch (infoType) {
            case News:
                return "뉴스";
            case Weather:
                return "날씨";
            case PetInfo:
                return "펫정보";
            case Help:
                return "도움말";
            case Fortune:
                return "운세";
            case Saying:
                return "명언";
            case Noti:
                return "알림";
        }
        return "버그";
    }

    /**
     * Asks the control to close the balloon instead of calling hide(); once hide() has cleared
     * control, this does nothing.
     */
    void hideBalloon() {
        if (control != null) {
            if (control != null) {
                control.notifyEventDecoView(this, "hideBalloon", 0);
            }
        }
    }

    @Override
    public void handlePetClick() {
        hideBalloon();
    }

    /**
     * The id is the text after the 6-character prefix, up to the first ']', in lower case; e.g.
     * "[DATA_WEATHER]" gives "weather". The text must contain a ']' after that prefix. When
     * NewsManager has no text, the method returns early and leaves the type and background unset.
     */
    protected void loadNewsData() {
        String id = balloon.getBalloonText();
        id = id.substring(6);
        id = id.substring(0, id.indexOf(']'));
        id = id.toLowerCase();
        newsText = NewsManager.getInstance().getNewsText(id);

        if (newsText == null) {
            return ;
        }

        // Only the weather balloon gets a detail URL and label, so only it can show a link button
        // on this path.
        if (balloon.getBalloonText().startsWith("[DATA_WEATHER")) {
            infoType = InfoType.Weather;
            linkUrl = getContext().getString(R.string.etc_url_weather);
            backgroundRes = R.drawable.bg_balloon_weather_new;
            linkLabel = getContext().getString(R.string.notice_button_detail);
        } else if (balloon.getBalloonText().startsWith("[DATA_PET")) {
            infoType = InfoType.PetInfo;
            backgroundRes = R.drawable.bg_balloon_pet_new;
        }else if (balloon.getBalloonText().startsWith("[DATA_HELP")) {
            infoType = InfoType.Help;
            backgroundRes = R.drawable.bg_balloon_help_new;
        }if (balloon.getBalloonText().startsWith("[DATA_FORTUNE")) {
            infoType = InfoType.Fortune;
            backgroundRes = R.drawable.bg_balloon_fortune_new;
        }if (balloon.getBalloonText().startsWith("[DATA_SAYING")) {
            infoType = InfoType.Saying;
            backgroundRes = R.drawable.bg_balloon_saying_new;
        }
    }

    @Override
    public boolean isTouchable() {
        return true;
    }

    /**
     * Always sets a link label; the link button appears because intent is set, and tapping it
     * starts that Intent.
     */
    void loadNotiData() {
        infoType = InfoType.Noti;
        newsText = PushNotifier.getNotiMessageFromIntent(getContext(), intent);
        linkLabel = getContext().getString(R.string.notice_button_action);
        backgroundRes = R.drawable.bg_balloon_noti_new;
    }
}
