package com.qualavik.mylittlepet.facedeco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.pet.ObjResourceManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Face decoration of a room photo from the program's start: the room's camera button captures the room and
 * FaceDecorator draws the pet's picture from its zip on it. The face-detector stand-in finds no faces, so only
 * the pet is drawn. Graphics here are Robolectric's legacy ones, which record what is drawn on a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDecoratorTest extends AppTest {
    static Bitmap captured(Activity room) {
        ImageView view = room.findViewById(R.id.iv_captured);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void roomPhotoGetsThePetPictureFromItsZip() throws Exception {
        Activity room = host.register("Coco", null);

        room.findViewById(R.id.btn_capture).performClick();
        assertTrue(host.runUntil(() -> captured(room) != null, 10000));

        // one picture of the pet's zip that pet_action_list names for its mood, drawn (flipped or not) at
        // 0.4 to 0.6 of its size at a 1280-pixel-tall photo
        Bitmap photo = captured(room);
        String drawn = shadowOf(photo).getDescription();
        Matcher m = Pattern.compile("Bitmap for (\\d+) bytes transformed by Matrix\\[.*scale (-?[0-9.E-]+) ([0-9.E-]+)").matcher(drawn);
        assertTrue(drawn, m.find());
        ZipFile zip = ObjResourceManager.getInstance().loadObjResource(host.app, "pet", AppUtils.PET_ID).getMediaZipFile();
        long size = Long.parseLong(m.group(1));
        assertTrue(drawn, size == zip.getEntry("images/idle_01.png").getSize() || size == zip.getEntry("images/idle_02.png").getSize());
        float scale = Float.parseFloat(m.group(3)) / (photo.getHeight() / 1280f);
        assertEquals(Float.parseFloat(m.group(3)), Math.abs(Float.parseFloat(m.group(2))), 0f);
        assertTrue(drawn, scale > 0.39f && scale < 0.61f);
    }
}
