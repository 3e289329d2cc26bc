/*
 * Lists other apps from the raw data store and opens the chosen one's URL; it also has a close
 * button and a button that opens a configured URL. onCreate builds the list adapter, whose rows
 * are filled by bindItem, and attaches it only when the raw data has entries. A row click opens
 * the app's URL and logs a screen view named from the URL's id query parameter.
 */
package com.qualavik.mylittlepet.ui.main;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.RawDataManager;
import com.qualavik.mylittlepet.data.OtherAppInfo;
import com.qualavik.mylittlepet.settings.ViewUtils;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import app.util.AppUtils;
import app.util.DisplayUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class AnotherPetActivity extends BaseActivity {

    ListView listView;
    ArrayAdapter<OtherAppInfo> adapter;

    private void setupButtons() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_another_youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.executeUrl(AnotherPetActivity.this, getString(R.string.etc_url_youtube));
            }
        });
    }

    /**
     * Fills a new or recycled row. A null icon URL becomes a null Uri instead of being parsed.
     */
    void bindItem(View convertView, OtherAppInfo item) {
        Uri iconUri = (item.getAppIconUrl() == null) ? null : Uri.parse(item.getAppIconUrl());
        SimpleDraweeView iconView = (SimpleDraweeView) convertView.findViewById(R.id.iv_app_icon);
        iconView.setImageURI(iconUri);

        ViewUtils.setTextView(convertView, R.id.text_item_title, item.getAppName());
        ViewUtils.setTextView(convertView, R.id.text_item_desc, item.getAppDesc());
    }

    @Override
    protected String getScreenName() { return "another_pets"; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_another_pet);

        listView = (ListView)findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                OtherAppInfo info = adapter.getItem(position);
                AppUtils.executeUrl(AnotherPetActivity.this, info.getAppUrl());
                // Tracking is best effort and runs after the URL was already opened. A URL ending
                // in ?id=abc logs "link_abc", a URL without an id logs "link_null", and any parse
                // failure is swallowed.
                try {
                    Uri uri = Uri.parse(info.getAppUrl());
                    String id2 = uri.getQueryParameter("id");
                    AppEnvironment.getInstance().trackScreenView("link_" + id2);
                }
                catch(Throwable ex) {}
            }
        });

        // Resource id 0 is never used, because getView inflates its own row layout and reuses
        // convertView whenever the list recycles one.
        adapter = new ArrayAdapter<OtherAppInfo>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(AnotherPetActivity.this).inflate(R.layout.row_another_pet_item, parent, false);
                }

                OtherAppInfo item = adapter.getItem(position);
                bindItem(convertView, item);

                return convertView;
            }
        };

        setupButtons();

        ImageView iv = (ImageView) findViewById(R.id.iv_other_pet);
        // Sizes the banner from the display width at a 360:90 ratio; for example, 1080 px wide
        // gives 1080 * 90 / 360 = 270 px tall.
        int h = DisplayUtils.getDisplayWidth(false) * 90 / 360;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
        iv.setLayoutParams(params);

        // When no infos come back, the adapter is never attached, so the list stays empty.
        OtherAppInfo[] infos = RawDataManager.getInstance().getOtherAppInfos();
        if (infos != null) {
            for (OtherAppInfo info : infos) {
                adapter.add(info);
            }
            listView.setAdapter(adapter);
        }
    }
}
