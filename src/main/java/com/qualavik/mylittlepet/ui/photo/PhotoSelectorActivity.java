/*
 * Hosts a PhotoSelectorView and returns the chosen photos to its caller. The allowed count comes
 * from the maxCount intent extra. Once the view reports that the selection has reached that count,
 * the selected file URIs and original ids go back as extras and the screen finishes. The close
 * button finishes with a cancelled result, and onDestroy empties the shared thumbnail cache.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

public class PhotoSelectorActivity extends BaseActivity implements PhotoSelectorView.SelectionListener {
    PhotoSelectorView selectorView;
    int maxCount;

    String cameraUri;

    @Override
    protected String getScreenName() {
        return "사진선택";
    }

    void initViews()  {
        maxCount = getIntent().getIntExtra("maxCount", 0);

        selectorView = findViewById(R.id.photo_selector);
        selectorView.setMaxCount(maxCount);
        selectorView.setListener(this);

        findViewById(R.id.btn_close).setOnClickListener((v)->{cancel();});
    }

    void returnResult() {
        Intent data = new Intent();
        // Both arrays are built from the same selection list, so index i in each refers to the
        // same photo.
        data.putExtra("PSA_Result", selectorView.getSelectedPhoto());
        data.putExtra("PSA_ResultOrgId", selectorView.getSelectedPhotoOrgId());
        setResult(RESULT_OK, data);
        finish();
    }

    void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For this request code, a successful result returns only the URI held in cameraUri, which
        // survives recreation through onSaveInstanceState; other codes go to the base class.
        if (requestCode == 37) {
            if (resultCode == RESULT_OK) {
                Intent result = new Intent();
                result.putExtra("PSA_Result", new Uri[]{ Uri.parse(cameraUri) });
                setResult(RESULT_OK, result);
                finish();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getString("cameraUri");
        }

        setContentView(R.layout.activity_photo_selector);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThumbnailCache.getInstance().clearCache();
    }

    @Override
    public void onPhotoSelectChanged(PhotoSelectorView psv) {
        // With maxCount 0 this is true after any change, so the first tap returns the result at
        // once.
        if (psv.getSelCount() >= psv.getMaxCount())
            returnResult();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraUri", cameraUri);
    }

}
