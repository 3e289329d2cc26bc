/*
 * Shows device photos in a three-column grid and keeps an ordered list of the ones the user taps.
 * Attaching to a window builds the grid and starts an AllPhotosQuery, whose result becomes the
 * adapter's data. Detaching cancels that query and drops the adapter and listener. Each tap
 * updates selectedPhotos under the maxCount rule and then notifies the SelectionListener, whose
 * owner reads the selection back as file URIs and id strings.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.m.R;

import app.util.DisplayUtils;

import java.io.File;
import java.util.ArrayList;

public class PhotoSelectorView extends FrameLayout implements View.OnClickListener {
    GridView gridView;
    /**
     * spacing and itemHeight are static: they are worked out once from the display and shared by
     * every instance.
     */
    static int spacing;
    static int itemHeight;
    ArrayAdapter<PhotoInfo> adapter;
    ArrayList<PhotoInfo> selectedPhotos = new ArrayList<>();
    int maxCount;

    public PhotoSelectorView(Context context) {
        super(context);
    }

    public PhotoSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void reset() {
        cancelLoad();
        listener = null;
        gridView.setAdapter(null);
    }

    void setupGrid(Context context) {
        // Example: a display 1080 px wide with 5 dp = 15 px gives w = (1080 - 45) / 3 = 345, and
        // integer division gives itemHeight = 345 * 172 / 226 = 262.
        if (itemHeight == 0 && !isInEditMode()) {
            spacing = DisplayUtils.PixelFromDP(5.0F);
            int w = (DisplayUtils.getDisplayWidth(false) - spacing * 3) / 3;
            itemHeight = w * 172 / 226;
        }
        gridView = new GridView(context);
        gridView.setNumColumns(3);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.setMargins(spacing, spacing, spacing, spacing);
        addView(gridView, lp);
    }

    void bindItemView(View v, int position) {
        PhotoInfo item = adapter.getItem(position);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
        ImageView imageView = v.findViewById(R.id.iv_image);
        imageView.setLayoutParams(lp);
        // A reused convertView still holds the previous item's image, so it is cleared before the
        // cache is asked for this item's thumbnail.
        imageView.setImageBitmap(null);
        ThumbnailCache.getInstance().load(item, imageView);
        ImageButton ib = v.findViewById(R.id.btn_image);
        ib.setTag(item);
        ib.setOnClickListener(this);
        // PhotoInfo overrides only hashCode, so indexOf falls back to identity and matches only
        // the same instance the adapter holds.
        ib.setSelected(selectedPhotos.indexOf(item) != -1);
    }

    void setupAdapter(ArrayList<PhotoInfo> items) {
        adapter = new ArrayAdapter<PhotoInfo>(getContext(), 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    v = LayoutInflater.from(getContext()).inflate(R.layout.view_photo_grid, parent, false);
                }
                bindItemView(v, position);
                return v;
            }
        };

        gridView.setAdapter(adapter);
    }

    AllPhotosQuery loadTask;
    void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
    }

    void loadPhotos() {
        cancelLoad();

        loadTask = new AllPhotosQuery(AppEnvironment.getInstance().getContext().getContentResolver());
        // When the query reports back, its result list becomes the adapter's backing data.
        loadTask.setOnCommandResult((cmd) -> setupAdapter(loadTask.getResult()));
        loadTask.execute();
    }

    public interface SelectionListener {
        void onPhotoSelectChanged(PhotoSelectorView psv);
    }
    SelectionListener listener;
    public void setListener(SelectionListener listener) { this.listener = listener; }

    public int getMaxCount() {
        return maxCount;
    }

    public int getSelCount() { return selectedPhotos.size(); }

    public Uri[] getSelectedPhoto() {
        int count = selectedPhotos.size();
        Uri[] uris = new Uri[count];
        for (int i = 0; i < count; i++) {
            // Each path becomes a file URI, in the order the photos were selected.
            uris[i] = Uri.fromFile(new File(selectedPhotos.get(i).imagePath));
        }
        return uris;
    }

    public String[] getSelectedPhotoOrgId() {
        int count = selectedPhotos.size();
        String[] array = new String[count];
        for (int i = 0; i < count; i++) {
            // String concatenation turns a null origId into the text null.
            array[i] = "" + selectedPhotos.get(i).origId;
        }
        return array;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            setupGrid(getContext());
            loadPhotos();
        }
    }

    @Override
    public void onClick(View v) {
        PhotoInfo item = (PhotoInfo) v.getTag();
        boolean belongToSel = selectedPhotos.indexOf(item) != -1;
        boolean isSelected = !belongToSel;      // 클릭전 상태를 toggling
        // With maxCount 0 the view keeps at most one photo. Tapping the selected photo clears the
        // list, and tapping another replaces it. The button's selected state isn't changed in this
        // branch.
        if (maxCount == 0) {
            if (!isSelected) selectedPhotos.clear();
            else {
                if (selectedPhotos.size() == 0)
                    selectedPhotos.add(item);
                else {
                    selectedPhotos.clear();
                    selectedPhotos.add(item);
                }
            }
        } else {
            if (isSelected) {
                // A new pick beyond maxCount is ignored: the button stays as it is and the
                // listener is not notified.
                if (selectedPhotos.size() >= maxCount) return;
            }
            v.setSelected(isSelected);      // 여기서 셀렉션처리
            if (isSelected)
                selectedPhotos.add(item);
            else
                selectedPhotos.remove(item);
        }
        if (listener != null)
            listener.onPhotoSelectChanged(this);        // 이벤트 전송.
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
        listener = null;
    }
}
