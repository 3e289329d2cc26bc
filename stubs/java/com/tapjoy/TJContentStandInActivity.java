// Plain stand-in for the Tapjoy SDK's full-screen content screen (the ad unit that TJPlacement.showContent opens):
// it shows the content and closes it at once, calling the placement's listener with onContentShow when it opens and
// onContentDismiss when it closes. Like the SDK's own screen, it covers the app's screen while it is up, so the
// screen below is paused and resumed.
// Manifest: <activity android:name="com.tapjoy.TJContentStandInActivity"
//                     android:theme="@android:style/Theme.NoDisplay" android:exported="false" />
package com.tapjoy;

import android.app.Activity;
import android.os.Bundle;

public class TJContentStandInActivity extends Activity {
    /** The placement whose content is shown; set by TJPlacement.showContent. */
    static TJPlacement placement;

    private TJPlacement shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shown = placement;
        placement = null;
        if (shown != null)
            shown.listener.onContentShow(shown);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shown != null)
            shown.listener.onContentDismiss(shown);
    }
}
