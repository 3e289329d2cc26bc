package com.qualavik.mylittlepet.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.qualavik.mylittlepet.AppHost;
import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.m.R;

import app.util.PrefsStore;
import org.robolectric.annotation.GraphicsMode;
import mediastore.MediaStoreStandIn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * The photo library from the program's start: the gallery scan into the photo DB when the pet goes to the home
 * screen, the photos the pets and the room show from it, and the album picker of the room.
 * Gallery photos have distinct sizes, so a decoded picture tells which photo it is.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoLibraryTest extends AppTest {
    static int roomPhotoWidth(Activity room) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) room.findViewById(R.id.iv_room_bg)).getDrawable();
        return d == null || d.getBitmap() == null ? 0 : d.getBitmap().getWidth();
    }

    static Bitmap tile(GridView grid, int i) {
        Drawable d = ((ImageView) grid.getChildAt(i).findViewById(R.id.iv_image)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    static List<String> paths(List<BGPhotoItem> items) {
        List<String> out = new ArrayList<>();
        for (BGPhotoItem item : items)
            out.add(item.getImagePath().substring(item.getImagePath().indexOf("/DCIM/") + 1));
        return out;
    }

    static long lastPhotoDate(AppHost host) {
        return PrefsStore.getLongValue(host.app, "lastPhotoDate", 0);
    }

    @Test
    public void galleryScanFeedsThePetsAndTheRoomAndSkipsScreenshots() throws Exception {
        MediaStoreStandIn gallery = MediaStoreStandIn.install();
        gallery.addImage("DCIM/Camera/IMG_1.jpg", 64, 48, 0x3366cc, 1000);
        gallery.addImage("DCIM/Camera/IMG_2.jpg", 80, 60, 0x33cc66, 2000);
        gallery.addImage("Pictures/Screenshots/Screenshot_1.png", 40, 80, 0xcccccc, 3000);
        gallery.addImage("HelloPet/photo_1.jpg", 72, 54, 0xcc6633, 2500);
        host.register("Coco", null).onBackPressed();

        // on the home screen the pet service scans the gallery and the pet shows one of its photos in a balloon,
        // recorded as the last one shown
        assertTrue(host.runUntil(() -> lastPhotoDate(host) != 0, 15000));
        PhotoManager nextStart = restart(host);
        assertEquals(List.of("DCIM/Camera/IMG_2.jpg", "DCIM/Camera/IMG_1.jpg"), paths(nextStart.photoList));
        assertEquals(last(nextStart.recentPhotos).getTakenDate(), lastPhotoDate(host));

        // the room's background is a gallery photo picked the same way
        gallery.addImage("DCIM/Camera/IMG_3.jpg", 96, 72, 0xcc3366, 4000);
        Activity room = host.launch();
        assertTrue(host.runUntil(() -> roomPhotoWidth(room) != 0, 5000));
        assertEquals(last(restart(host).recentPhotos).getOrgId() == 1 ? 64 : 80, roomPhotoWidth(room));

        // back on the home screen the new photo is found and the pet shows it
        room.onBackPressed();
        assertTrue(host.runUntil(() -> lastPhotoDate(host) == 4000000, 15000));

        // at the next start the photos shown before are known again: each pick is one not shown yet, until all
        // have been shown; then the last one shown comes again
        nextStart = restart(host);
        assertEquals(List.of("DCIM/Camera/IMG_3.jpg", "DCIM/Camera/IMG_2.jpg", "DCIM/Camera/IMG_1.jpg"), paths(nextStart.photoList));
        Set<Long> shown = new HashSet<>();
        for (BGPhotoItem item : nextStart.recentPhotos)
            shown.add(item.getOrgId());
        long lastShown = last(nextStart.recentPhotos).getOrgId();
        while (shown.size() < 3) {
            lastShown = nextStart.selectRandomPhoto().getOrgId();
            assertTrue(shown.add(lastShown));
        }
        assertEquals(lastShown, nextStart.selectRandomPhoto().getOrgId());
    }

    /** The photo DB and the recently shown photos as the app reads them at its next start. */
    static PhotoManager restart(AppHost host) {
        PhotoManager manager = new PhotoManager();
        manager.init(host.app);
        return manager;
    }

    static BGPhotoItem last(List<BGPhotoItem> items) {
        return items.get(items.size() - 1);
    }

    @Test
    public void albumPickerReturnsTheTappedPhotoToTheRoom() throws Exception {
        MediaStoreStandIn gallery = MediaStoreStandIn.install();
        gallery.addImage("DCIM/Camera/IMG_1.jpg", 64, 48, 0x3366cc, 1000);
        gallery.addImage("DCIM/Camera/IMG_2.jpg", 800, 600, 0x33cc66, 2000);
        gallery.addImage("Pictures/Screenshots/Screenshot_1.png", 40, 80, 0xcccccc, 3000);
        // storage is off, as on a new phone: the start asks for it once and the grant covers the album too
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity room = host.register("Coco", null);

        room.findViewById(R.id.btn_album).performClick();
        host.run(500);
        assertNull(shadowOf(room).getLastRequestedPermission());
        Activity selector = host.top();
        assertTrue(selector instanceof PhotoSelectorActivity);
        GridView grid = ((PhotoSelectorView) selector.findViewById(R.id.photo_selector)).gridView;
        // every gallery photo, newest first, each cell with its own photo's thumbnail: the photo within 512x384
        assertTrue(host.runUntil(() -> grid.getChildCount() == 3 && tile(grid, 0) != null && tile(grid, 1) != null && tile(grid, 2) != null, 5000));
        int[][] thumbnails = {{40, 80, 0xcccccc}, {512, 384, 0x33cc66}, {64, 48, 0x3366cc}};
        for (int i = 0; i < 3; i++) {
            Bitmap b = tile(grid, i);
            assertEquals(thumbnails[i][0], b.getWidth());
            assertEquals(thumbnails[i][1], b.getHeight());
            int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            for (int shift = 0; shift < 24; shift += 8) // the photo's colour, within the JPEG's rounding
                assertEquals(thumbnails[i][2] >> shift & 0xff, pixel >> shift & 0xff, 4);
        }
        assertEquals(2000L, (long) ((PhotoInfo) grid.getAdapter().getItem(1)).date);

        grid.getChildAt(2).findViewById(R.id.btn_image).performClick();
        assertTrue(host.runUntil(() -> host.top() == room && roomPhotoWidth(room) == 64, 5000));
    }

    @Test
    public void gridCellReboundToACachedPhotoKeepsThatPicture() throws Exception {
        // a cell still loading its earlier photo is bound to a photo whose thumbnail is cached
        PhotoInfo earlier = new PhotoInfo();
        earlier.origId = 1L;
        PhotoInfo cached = new PhotoInfo();
        cached.origId = 2L;
        cached.thumbnail = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        ThumbnailCache.getInstance().addToCache(cached);
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        ImageView cell = new ImageView(RuntimeEnvironment.getApplication());

        ThumbnailCache.getInstance().load(earlier, cell);
        ThumbnailCache.getInstance().load(cached, cell);
        // the earlier photo's loader finishes on its thread and reports on the main thread
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(cell.getDrawable());
        assertSame(cached.thumbnail, ((BitmapDrawable) cell.getDrawable()).getBitmap());
        ThumbnailCache.getInstance().clearCache();
    }
}
