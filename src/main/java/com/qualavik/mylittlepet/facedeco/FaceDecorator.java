/*
 * Decorates a photo bitmap in place as a background command. decorate optionally detects faces on
 * a half-size copy, then draws overlays on each detected face (one whole-face image, or a random
 * set of part images) and finally draws one pet action image; with no face only the pet action is
 * drawn. Overlays are scaled by the distance between the eyes and anchored on the nose base, while
 * the pet image is placed relative to the first face, at a canvas edge or corner, or at a random
 * spot. pickAction picks that image from a parsed string table grouped by mood. The detected
 * faces, the parsed table and the mood position are static, so they carry over between instances.
 */
package com.qualavik.mylittlepet.facedeco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import app.util.FileUtils;
import app.command.BackgroundCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 사진 원본에 Pet 액션 또는 일반 장식을 중첩시킨다.
 */
public class FaceDecorator extends BackgroundCommand {
    /**
     * The photo that decorate hands to every drawing step, so it is changed in place. getBitmap
     * returns this same object after handleCommand has run.
     */
    Bitmap bitmap = null;
    /**
     * When true, decorate runs no detection, and the static faces value left by an earlier run, or
     * null, decides which path is taken.
     */
    boolean skipDetection = false;
    /**
     * Whole-face overlays used by drawOnFaces. The two ints are each asset's declared width and
     * height, and the Point is its nose anchor in those declared pixels.
     */
    DecoAsset[] faceDecos;

    /**
     * Part overlays combined by drawRandomDecorations. Each constructor call builds fresh
     * DecoAsset objects, and those objects rescale their anchors in place, so one FaceDecorator's
     * changes never reach another's.
     */
    DecoAsset[] earDecos;
    DecoAsset[] eyeDecos;
    DecoAsset[] headDecos;
    DecoAsset[] mouthDecos;
    DecoAsset[] etcDecos;
    DecoAsset[] emptyDecos;

    public FaceDecorator(Bitmap bmp, boolean noDetection) {
        this.faceDecos = new DecoAsset[] {
                new DecoAsset(R.drawable.face_deco1, 485, 661, new Point(232, 339)),
                new DecoAsset(R.drawable.face_deco2, 434, 455, new Point(235, 330)),
                new DecoAsset(R.drawable.face_deco3, 449, 599, new Point(215, 238)),
                new DecoAsset(R.drawable.face_deco4, 398, 573, new Point(184, 350)),
                new DecoAsset(R.drawable.face_deco5, 154, 416, new Point(70, 400)),
                new DecoAsset(R.drawable.face_deco6, 507, 721, new Point(255, 384)),
                new DecoAsset(R.drawable.face_deco7, 469, 635, new Point(239, 350)),
                new DecoAsset(R.drawable.face_deco8, 360, 396, new Point(134, 338)),
                new DecoAsset(R.drawable.face_deco9, 369, 522, new Point(132, 310)),
                new DecoAsset(R.drawable.face_deco10, 443, 775, new Point(207, 385)),
                new DecoAsset(R.drawable.face_deco11, 373, 259, new Point(156, 160)),
                new DecoAsset(R.drawable.face_deco12, 325, 596, new Point(135, 363)),
                new DecoAsset(R.drawable.face_deco13, 475, 614, new Point(229, 348)),
                new DecoAsset(R.drawable.face_deco14, 374, 596, new Point(184, 279)),
                new DecoAsset(R.drawable.face_deco15, 213, 640, new Point(123, 385)),
                new DecoAsset(R.drawable.face_deco16, 477, 585, new Point(236, 290)),
                new DecoAsset(R.drawable.face_deco17, 282, 415, new Point(141, 300)),
                new DecoAsset(R.drawable.face_deco18, 353, 189, new Point(176, -60)),
                new DecoAsset(R.drawable.face_deco19, 397, 568, new Point(273, 410))
        };


        this.earDecos = new DecoAsset[] {
                new DecoAsset(R.drawable.face_deco_ran_ear1, 403, 455, new Point(215, 435)),
                new DecoAsset(R.drawable.face_deco_ran_ear2, 403, 455, new Point(215, 435)),
                new DecoAsset(R.drawable.face_deco_ran_ear3, 403, 455, new Point(215, 435)),
                new DecoAsset(R.drawable.face_deco_ran_ear4, 403, 455, new Point(215, 435)),

                new DecoAsset(R.drawable.face_deco_ran_ear5, 403, 455, new Point(215, 435)),
                new DecoAsset(R.drawable.face_deco_ran_ear6, 403, 455, new Point(215, 435)),
                new DecoAsset(R.drawable.face_deco_ran_ear7, 403, 455, new Point(215, 435)),
                new DecoAsset(R.drawable.face_deco_ran_ear8, 403, 455, new Point(215, 425)),
                new DecoAsset(R.drawable.face_deco_ran_ear9, 403, 455, new Point(215, 425)),
                new DecoAsset(R.drawable.face_deco_ran_ear10, 403, 455, new Point(215, 425)),
                new DecoAsset(R.drawable.face_deco_ran_ear11, 403, 455, new Point(215, 425)),
                new DecoAsset(R.drawable.face_deco_ran_ear12, 403, 455, new Point(215, 425)),
                new DecoAsset(R.drawable.face_deco_ran_ear13, 403, 455, new Point(215, 425)),
        };
        this.eyeDecos = new DecoAsset[] {
                new DecoAsset(R.drawable.face_deco_ran_eye1, 248, 126, new Point(124, 126)),
                new DecoAsset(R.drawable.face_deco_ran_eye2, 256, 103, new Point(128, 103)),
                new DecoAsset(R.drawable.face_deco_ran_eye3, 208, 54, new Point(104, 87)),
                new DecoAsset(R.drawable.face_deco_ran_eye4, 275, 69, new Point(137, 60)),
                new DecoAsset(R.drawable.face_deco_ran_eye5, 578, 202, new Point(289, 160)),
                new DecoAsset(R.drawable.face_deco_ran_eye7, 285, 121, new Point(142, 115)),
                new DecoAsset(R.drawable.face_deco_ran_eye8, 285, 121, new Point(142, 115)),
                new DecoAsset(R.drawable.face_deco_ran_eye9, 285, 121, new Point(142, 100)),
                new DecoAsset(R.drawable.face_deco_ran_eye11, 285, 150, new Point(142, 143)),
                new DecoAsset(R.drawable.face_deco_ran_eye12, 285, 150, new Point(142, 120)),
                new DecoAsset(R.drawable.face_deco_ran_eye13, 285, 150, new Point(142, 110)),

                new DecoAsset(R.drawable.face_deco_ran_eye14, 241, 154, new Point(120, 140)),
        };
        this.headDecos = new DecoAsset[] {
                new DecoAsset(R.drawable.face_deco_ran_head1, 403, 455, new Point(240, 415)),
                new DecoAsset(R.drawable.face_deco_ran_head2, 403, 455, new Point(220, 425)),
                new DecoAsset(R.drawable.face_deco_ran_head3, 403, 455, new Point(240, 415)),
                new DecoAsset(R.drawable.face_deco_ran_head4, 130, 475, new Point(65, 445)),
                new DecoAsset(R.drawable.face_deco_ran_head5, 600, 172, new Point(300, 322)),
                new DecoAsset(R.drawable.face_deco_ran_head6, 403, 455, new Point(240, 415)),
                new DecoAsset(R.drawable.face_deco_ran_head7, 403, 455, new Point(240, 415)),
                new DecoAsset(R.drawable.face_deco_ran_head8, 282, 248, new Point(20, 368)),
                new DecoAsset(R.drawable.face_deco_ran_head9, 130, 475, new Point(65, 390)),
                new DecoAsset(R.drawable.face_deco_ran_head10, 130, 475, new Point(65, 390)),
                new DecoAsset(R.drawable.face_deco_ran_head11, 130, 475, new Point(65, 400)),
                new DecoAsset(R.drawable.face_deco_ran_head12, 130, 475, new Point(65, 390)),
                new DecoAsset(R.drawable.face_deco_ran_head13, 403, 455, new Point(201, 425)),
                new DecoAsset(R.drawable.face_deco_ran_head14, 204, 475, new Point(102, 400)),
                new DecoAsset(R.drawable.face_deco_ran_head15, 158, 475, new Point(59, 410)),
                new DecoAsset(R.drawable.face_deco_ran_head16, 403, 445, new Point(201, 410)),
        };
        // A negative anchor y puts the nose point above the asset. For mouth1 at (70, -25), the
        // translation in the draw code places the asset's top edge 25 asset pixels (before
        // scaling) below the nose base.
        this.mouthDecos = new DecoAsset[] {
                new DecoAsset(R.drawable.face_deco_ran_mouth1, 125, 121, new Point(70, -25)),
                new DecoAsset(R.drawable.face_deco_ran_mouth2, 214, 113, new Point(61, 23)),
                new DecoAsset(R.drawable.face_deco_ran_mouth3, 239, 323, new Point(119, 24)),
                new DecoAsset(R.drawable.face_deco_ran_mouth4, 187, 96, new Point(53, 10)),
                new DecoAsset(R.drawable.face_deco_ran_mouth5, 79, 53, new Point(39, -20)),
                new DecoAsset(R.drawable.face_deco_ran_mouth6, 239, 323, new Point(115, 30)),
                new DecoAsset(R.drawable.face_deco_ran_mouth7, 214, 185, new Point(112, -100)),
                new DecoAsset(R.drawable.face_deco_ran_mouth8, 167, 199, new Point(83, 0)),
                new DecoAsset(R.drawable.face_deco_ran_mouth9, 226, 113, new Point(96, 3)),
                new DecoAsset(R.drawable.face_deco_ran_mouth10, 163, 171, new Point(81, 100)),
                new DecoAsset(R.drawable.face_deco_ran_mouth11, 261, 112, new Point(130, 70)),
                new DecoAsset(R.drawable.face_deco_ran_mouth12, 239, 121, new Point(119, 30)),
                new DecoAsset(R.drawable.face_deco_ran_mouth13, 239, 323, new Point(118, 30)),
                new DecoAsset(R.drawable.face_deco_ran_mouth14, 239, 323, new Point(119, 25)),
                new DecoAsset(R.drawable.face_deco_ran_mouth15, 239, 323, new Point(115, 30)),
                new DecoAsset(R.drawable.face_deco_ran_mouth16, 239, 341, new Point(119, 55)),
                new DecoAsset(R.drawable.face_deco_ran_mouth17, 239, 323, new Point(119, 10)),
                new DecoAsset(R.drawable.face_deco_ran_mouth18, 239, 323, new Point(119, 50)),
                new DecoAsset(R.drawable.face_deco_ran_mouth19, 239, 323, new Point(119, 60)),

        };
        // Anchors outside the asset's bounds, such as (-160, 198), push the asset far to one side
        // of the nose once it is translated.
        this.etcDecos = new DecoAsset[] {
                new DecoAsset(R.drawable.face_deco_ran_etc1, 695, 873, new Point(347, 436)),
                new DecoAsset(R.drawable.face_deco_ran_etc2, 54, 84, new Point(139, -35)),
                new DecoAsset(R.drawable.face_deco_ran_etc3, 248, 272, new Point(388, 458)),
                new DecoAsset(R.drawable.face_deco_ran_etc4, 719, 1168, new Point(359, 584)),
                new DecoAsset(R.drawable.face_deco_ran_etc5, 178, 185, new Point(-80, 425)),
                new DecoAsset(R.drawable.face_deco_ran_etc6, 463, 308, new Point(231, 154)),
                new DecoAsset(R.drawable.face_deco_ran_etc7, 380, 196, new Point(190, 98)),
                new DecoAsset(R.drawable.face_deco_ran_etc8, 506, 286, new Point(253, 143)),
                new DecoAsset(R.drawable.face_deco_ran_etc9, 511, 248, new Point(255, 400)),
                new DecoAsset(R.drawable.face_deco_ran_etc10, 197, 148, new Point(-160, 198)),
                new DecoAsset(R.drawable.face_deco_ran_etc11, 627, 214, new Point(400, 214)),
                new DecoAsset(R.drawable.face_deco_ran_etc12, 440, 171, new Point(220, 115)),
                new DecoAsset(R.drawable.face_deco_ran_etc13, 320, 307, new Point(250, 437)),
        };


        this.emptyDecos = new DecoAsset[0];

        this.bitmap = bmp;
        this.skipDetection = noDetection;

        // Paint used by every pet action drawer: anti-aliasing off, with bitmap filtering and
        // dithering on. The face overlays use createAlphaPaint instead. The text size is 13 scaled
        // pixels, converted with the display's scaledDensity.
        this.paint = new Paint();
        this.paint.setTextSize(13f * AppEnvironment.getInstance().getContext().getResources().getDisplayMetrics().scaledDensity);
        this.paint.setAntiAlias(false);
        this.paint.setFilterBitmap(true);
        this.paint.setDither(true);
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Result of the most recent detection, shared by all instances because it is static.
     * drawOnFaces and drawRandomDecorations iterate it without a null check, and decorate only
     * reaches them after finding at least one face.
     */
    static SparseArray<Face> faces = null;

    Paint paint;
    /**
     * Detection runs on a bitmap halved in both dimensions, so every landmark, face position and
     * face size is multiplied by this to address the full-size bitmap. It must change together
     * with the halving in decorate.
     */
    final float scaleFactor = 2f;

    /**
     * Returns the action for the pet overlay, or null when the chosen mood has no list. When the
     * first pet is not hungry, each call advances moodIndex, so successive calls walk moodCycle in
     * order instead of picking a mood at random.
     */
    static ActionInfo pickAction(Context ctx, boolean bFaceDetected) {
        String[] actionStrings;
        // hungry when the last feeding is more than 8 hours ago
        boolean bHungry = (ServerTime.getCurrentServerTime() - ProfileManager.getPets().getMyPetInfos()[0].getLastFeedTime()) > 28800000L;
        // The table is parsed on the first call and kept in static state. Each mood's list keeps
        // the string array's order, which the weighted walk below depends on.
        if (actionsByMood == null) {
            actionStrings = ctx.getResources().getStringArray(R.array.pet_action_list);
            actionsByMood = new HashMap<String, ArrayList<ActionInfo>>();
            for (String actStr : actionStrings) {
                ActionInfo info = new ActionInfo(actStr);
                ArrayList<ActionInfo> list = actionsByMood.get(info.mood);
                if (list == null) {
                    list = new ArrayList<ActionInfo>();
                    actionsByMood.put(info.mood, list);
                }
                list.add(info);
            }
        }

        ArrayList<ActionInfo> list;
        if (bHungry) {
            list = actionsByMood.get("hungry");
        } else {
            // moodIndex starts at -1, so the first call uses entry 0 and the modulo wraps after
            // the sixteenth. Calls made while hungry leave the index untouched.
            moodIndex = (moodIndex + 1) % moodCycle.length;
            list = actionsByMood.get(moodCycle[moodIndex]);
        }
        // Weighted pick in which each action owns weight*10 slots. With weights 1.0 and 2.5,
        // nCount is 10 + 25 = 35. A draw of 12 fails the first test (12 < 10 is false), drops to
        // 2, and selects the second action.
        if (list != null) {
            int  nCount;
            float fIndex;
            nCount = 0;
            for (ActionInfo info : list) {
                // The compound assignment narrows to int after each addition, so any part of
                // weight*10 below one slot is cut off.
                nCount += (info.weight * 10);
            }
            fIndex = (float) AppUtils.getRandomInt(nCount);
            for (ActionInfo info : list) {
                if (fIndex < info.weight * 10) {
                    // Without a face, a hit on a FaceSide or FaceTop action is stepped over as a
                    // miss, so the walk can reach the end of the list without returning.
                    if (!bFaceDetected) {
                        if (info.position == FacePosition.FaceSide || info.position == FacePosition.FaceTop) {
                            fIndex -= (info.weight * 10);
                            continue;
                        }
                    }
                    return info;
                }
                fIndex -= (info.weight * 10);
            }
            // Reaching the end re-rolls by recursion. When not hungry, the retry also advances
            // moodIndex, so it draws from the next mood in the cycle.
            return pickAction(ctx, bFaceDetected);
        }

        return null;
    }

    /**
     * Random draw out of 10: values 1, 4 and 7 draw one whole-face overlay per face, and any other
     * value draws the assembled part set.
     */
    private void drawRandomDecoration(Bitmap bmp)
    {
        switch(AppUtils.getRandomInt(10))
        {
            case 1:
            case 4:
            case 7:
                this.drawOnFaces(bmp);
                break;
            default:
                this.drawRandomDecorations(bmp);
                break;
        }
    }

    /**
     * Reads images/<imageName> from the pet resource's media zip and decodes it. Returns null when
     * the entry is absent, and BitmapFactory also returns null when the bytes do not decode.
     */
    Bitmap loadPetImage(ObjResource objRes, String imageName) {
        ZipFile zipFile = objRes.getMediaZipFile();
        ZipEntry zipEntry = zipFile.getEntry("images/" + imageName);
        if (zipEntry == null) return null;

        byte[] buf;

        buf = FileUtils.extractZipEntryDataFromZip(zipFile, zipEntry);
        return BitmapFactory.decodeByteArray(buf, 0, buf.length);
    }

    /**
     * Opacity follows the square root of the overlay's scale factor. Below 0.25 the alpha is 178,
     * from 0.9 up it is 229, and in between the transparency falls linearly. For example, scale
     * 0.25 gives a root of 0.5, a transparency of 37.7 - 15.4 = 22.3%, and an alpha of (int)(255 *
     * 0.777) = 198. The ends meet the fixed values: root 0.25 gives 178 and root 0.9 gives 229.
     */
    Paint createAlphaPaint(float scale) {
        Paint paint = new Paint();

        double value = Math.sqrt(scale);
        if (value < 0.25) {
            paint.setAlpha(178);
        } else if (0.25 <= value && value < 0.9) {
            // value now holds the transparency in percent, about 30 at a root of 0.25 and about 10
            // at 0.9.
            value = -30.8 * value + 37.7;
            value = 1 - value / 100.0;
            paint.setAlpha((int) (255 * value));
        } else {
            paint.setAlpha(229);
        }
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        return paint;
    }

    /**
     * Decodes one randomly chosen whole-face overlay once and draws it on every face. It is scaled
     * so the asset's eye span matches the face's eye distance, and rotated with the head's roll.
     */
    void drawOnFaces(Bitmap bmp) {
        Canvas canvas = new Canvas(bmp);

        Context ctx = AppEnvironment.getInstance().getContext();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks for the 16-bit RGB_565 format to cut memory. This is a preference that the decoder
        // may override.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        DecoAsset deco = this.faceDecos[AppUtils.getRandomInt(this.faceDecos.length)];
        Bitmap bmpDeco = BitmapFactory.decodeResource(ctx.getResources(),
                deco.getId(),
                options);

        Face face;
        Bitmap decoResize = null;
        for (int i=0; i<faces.size(); i++) {
            face = faces.valueAt(i);
            // Only the first face is tested. For a 1440-wide bitmap the threshold is 1440 / 2 *
            // 0.25 = 180 detection pixels, which is a face under 360 full pixels, or a quarter of
            // the width. Such a face switches to the part set and ends this method.
            if ((float) bmp.getWidth() / 2f * 0.25 > face.getWidth() && i == 0) {
                this.drawRandomDecorations(bmp);
                return;
            }

            // Resetting to the decoded size each pass returns the nose anchor to decoded-bitmap
            // pixels, undoing the previous face's resize. For example, with a declared width of
            // 485 and a decoded width of 970, the anchor (232, 339) becomes (464, 678) and
            // eyeDistance becomes 200.
            deco.setWidthHeight(bmpDeco.getWidth(), bmpDeco.getHeight());

            int x;
            int y;

            Point lEye = null;
            Point rEye = null;
            Point nose = null;
            // Only the two eyes and the nose base are collected. Any landmark the detector leaves
            // out stays null for this face.
            for (Landmark landmark : face.getLandmarks()) {
                // landmark eyes are the subject's own, so they appear mirrored in the image
                if (landmark.getType() == Landmark.LEFT_EYE) {
                    x = (int) (landmark.getPosition().x * scaleFactor);
                    y = (int) (landmark.getPosition().y * scaleFactor);
                    rEye = new Point(x, y);
                } else if (landmark.getType() == Landmark.RIGHT_EYE) {
                    x = (int) (landmark.getPosition().x * scaleFactor);
                    y = (int) (landmark.getPosition().y * scaleFactor);
                    lEye = new Point(x, y);
                } else if (landmark.getType() == Landmark.NOSE_BASE) {
                    x = (int) (landmark.getPosition().x * scaleFactor);
                    y = (int) (landmark.getPosition().y * scaleFactor);
                    nose = new Point(x, y);
                }
            }

            // Without both eyes no scale can be derived, so nothing is drawn on this face.
            if (lEye != null && rEye != null) {
                int xx, yy;
                xx = Math.abs(lEye.x - rEye.x);
                yy = Math.abs(lEye.y - rEye.y);
                // Scale is the face's eye distance over the asset's eye span in its current
                // pixels. For eyes 150 apart and an eyeDistance of 200 the factor is 0.75, so a
                // 970×1322 asset becomes 727×991.
                float factor = (float) Math.sqrt(xx * xx + yy * yy) / (float) deco.eyeDistance;

                decoResize = Bitmap.createScaledBitmap(bmpDeco,
                        (int) (bmpDeco.getWidth() * factor),
                        (int) (bmpDeco.getHeight() * factor),
                        true);
                // Moves the anchor into decoResize's pixels, so the translation below lines up
                // with the bitmap actually drawn.
                deco.setWidthHeight(decoResize.getWidth(), decoResize.getHeight());

                Matrix matrix = new Matrix();
                if (deco.nose != null && nose != null) {
                    // The translation puts the asset's anchor on the nose base. Rotating about
                    // that same point keeps it there while the image tilts by the negative Euler Z
                    // angle to follow the head's roll.
                    matrix.postTranslate(nose.x - deco.nose.x, nose.y - deco.nose.y);
                    matrix.postRotate(-face.getEulerZ(), nose.x, nose.y);
                    canvas.drawBitmap(decoResize, matrix, createAlphaPaint(factor));
                } else if (deco.lEye != null) {
                    matrix.postTranslate(lEye.x - deco.lEye.x, lEye.y - deco.lEye.y);
                    matrix.postRotate(-face.getEulerZ(), lEye.x, lEye.y);
                    canvas.drawBitmap(decoResize, matrix, createAlphaPaint(factor));
                }
            }

            // A new scaled copy is made for each face, so it is recycled here at the end of every
            // pass.
            if (decoResize != null) {
                decoResize.recycle();  // 즉시 free!!!
            }
        }
        if (bmpDeco != null) {
            bmpDeco.recycle();
        }
        // Detaches the canvas so it no longer points at the bitmap.
        canvas.setBitmap(null);
    }


    /**
     * Runs the whole pipeline. It detects faces (unless skipped), draws the face overlays, then
     * the pet action on top, and finally releases the detector.
     */
    void decorate() {
        FaceDetector face_detector = null;
        Bitmap workBitmap = null;
        if (!this.skipDetection) {
            // Detection runs on a half-size copy to reduce work. scaleFactor maps its coordinates
            // back to this.bitmap.
            workBitmap = Bitmap.createScaledBitmap(this.bitmap,
                    (int) ((float) this.bitmap.getWidth() / 2f),
                    (int) ((float) this.bitmap.getHeight() / 2f),
                    true);
            try {
                // Tracking is off because each frame is a single still image. ALL_LANDMARKS is
                // required because the overlays need the eye and nose landmarks.
                face_detector = new FaceDetector.Builder(AppEnvironment.getInstance().getContext())
                        .setTrackingEnabled(false)
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                        .build();

                if (face_detector != null) {
                    Frame frame = new Frame.Builder().setBitmap(workBitmap).build();
                    this.faces = face_detector.detect(frame);
                }
            }
            catch (Throwable t) {
                // Any failure while building or running the detector, including errors, is treated
                // as finding no face, so only the pet action is drawn.
                this.faces = null;
            }
        }
        // With no face, applyPetDecoration receives null, which makes pickAction skip
        // face-anchored actions. Otherwise the overlays go down first and the pet action, anchored
        // to the first face, is drawn over them.
        if (this.faces == null || this.faces.size() == 0) {
            this.applyPetDecoration(this.bitmap, null);
        } else {
            this.drawRandomDecoration(this.bitmap);
            this.applyPetDecoration(this.bitmap, faces.valueAt(0));
        }
        // Frees the detector's native resources. It is null when detection was skipped.
        if (face_detector != null)
            face_detector.release();

    }

    @Override
    public void handleCommand() {
        // Entry point for BackgroundCommand; all the work runs on the calling thread inside
        // decorate.
        this.decorate();
    }

    /**
     * Assembles two or three part assets and draws each one on every face. Each is scaled by eye
     * distance and anchored on the nose base, using the same transform as drawOnFaces.
     */
    void drawRandomDecorations(Bitmap bmp) {
        Canvas canvas = new Canvas(bmp);

        Context ctx = AppEnvironment.getInstance().getContext();

        ArrayList<DecoAsset> decoList = new ArrayList<DecoAsset>();
        // A true flip takes an ear piece and a false flip a head piece. A mouth piece is always
        // added after it.
        boolean bHead = AppUtils.getRandomInt(2) > 0;
        if (bHead) {
            DecoAsset deco = this.earDecos[AppUtils.getRandomInt(this.earDecos.length)];
            decoList.add(deco);
        } else {
            DecoAsset deco = this.headDecos[AppUtils.getRandomInt(this.headDecos.length)];
            decoList.add(deco);
        }
        DecoAsset picked;
        picked = this.mouthDecos[AppUtils.getRandomInt(this.mouthDecos.length)];
        decoList.add(picked);
        // The third piece is added only on a true flip. A second draw then picks from eyeDecos on
        // 0 or etcDecos on 1.
        boolean bEye = AppUtils.getRandomInt(2) > 0;
        if (bEye) {
            switch(AppUtils.getRandomInt(2)) {
                case 0:picked = this.eyeDecos[AppUtils.getRandomInt(this.eyeDecos.length)];
                    decoList.add(picked);
                    break;
                case 1:picked = this.etcDecos[AppUtils.getRandomInt(this.etcDecos.length)];
                    decoList.add(picked);
                    break;
                case 2:break;
            };
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Face face = null;
        Point lEye, rEye, nose;

        Bitmap decoResize = null;
        Bitmap bmpDeco;
        // Paints this.bitmap at the origin as the base layer. On the path from decorate, the
        // canvas target is that same bitmap.
        canvas.drawBitmap(this.bitmap, 0, 0, null);


        for (int i=0; i<faces.size(); i++) {
            face = faces.valueAt(i);
            // Reset for every face so landmarks from the previous face never carry over.
            lEye = rEye = nose = null;
            for (Landmark landmark : face.getLandmarks()) {
                // landmark eyes are the subject's own, so they appear mirrored in the image
                if (landmark.getType() == Landmark.LEFT_EYE) {
                    rEye = new Point((int) (landmark.getPosition().x * scaleFactor),
                            (int) (landmark.getPosition().y * scaleFactor));
                } else if (landmark.getType() == Landmark.RIGHT_EYE) {
                    lEye = new Point((int) (landmark.getPosition().x * scaleFactor),
                            (int) (landmark.getPosition().y * scaleFactor));
                } else if (landmark.getType() == Landmark.NOSE_BASE) {
                    nose = new Point((int) (landmark.getPosition().x * scaleFactor),
                            (int) (landmark.getPosition().y * scaleFactor));
                }
            }

            for (DecoAsset deco : decoList) {
                bmpDeco = BitmapFactory.decodeResource(ctx.getResources(),
                        deco.getId(),
                        options);
                // Each asset is reset to its decoded size before scaling, as in drawOnFaces,
                // because the last face left it at its resized size.
                deco.setWidthHeight(bmpDeco.getWidth(), bmpDeco.getHeight());

                if (lEye != null && rEye != null) {
                    int xx, yy;
                    xx = Math.abs(lEye.x - rEye.x);
                    yy = Math.abs(lEye.y - rEye.y);
                    float factor = (float) Math.sqrt(xx*xx + yy*yy) / (float) deco.eyeDistance;


                    decoResize = Bitmap.createScaledBitmap(bmpDeco,
                            (int) (bmpDeco.getWidth() * factor),
                            (int) (bmpDeco.getHeight() * factor),
                            true);
                    deco.setWidthHeight(decoResize.getWidth(), decoResize.getHeight());
                    Matrix matrix = new Matrix();
                    // Anchoring here uses the same rule as drawOnFaces: asset anchor on the nose
                    // base, then rotation about that point by the negative roll.
                    if (deco.nose != null && nose != null) {
                        matrix.postTranslate(nose.x - deco.nose.x, nose.y - deco.nose.y);
                        matrix.postRotate(-face.getEulerZ(), nose.x, nose.y);
                        canvas.drawBitmap(decoResize, matrix, createAlphaPaint(factor));
                    } else if (deco.lEye != null) {
                        matrix.postTranslate(lEye.x - deco.lEye.x, lEye.y - deco.lEye.y);
                        matrix.postRotate(-face.getEulerZ(), lEye.x, lEye.y);
                        canvas.drawBitmap(decoResize, matrix, createAlphaPaint(factor));
                    }
                }

                // The source is decoded again for each asset on each face, and recycled right
                // after it is drawn.
                if (bmpDeco != null) {
                    bmpDeco.recycle();  // 즉시 free!!!
                }
            }

            // Runs once per face, after all assets for that face have been drawn.
            if (decoResize != null) {
                decoResize.recycle();  // 즉시 free!!!
            }
        }
        canvas.setBitmap(null);
    }


    /**
     * Action strings choose a value by ordinal (fourth field), so the order of these constants is
     * part of the data format, and inserting or reordering one shifts every action's placement.
     * FaceSide and FaceTop need a face, LeftTop through Right pin to the canvas edges, and None
     * and Random fall to drawRandomPlacement.
     */
    enum FacePosition {
        None,
        FaceSide,
        FaceTop,
        LeftTop,
        Top,
        RightTop,
        RightBottom,
        Bottom,
        LeftBottom,
        Left,
        Right,
        Random,
    }

    static String[] actionNames = null;
    /**
     * Sixteen slots. happy, cute and love fill three of every four, and the fourth slot rotates
     * through curious, surprise, angry and etc, so one full cycle yields each of the first three
     * four times. A name with no matching mood in the table makes pickAction return null.
     */
    static String[] moodCycle = new String[] {
            "happy",
            "cute",
            "love",
            "curious",
            "happy",
            "cute",
            "love",
            "surprise",
            "happy",
            "cute",
            "love",
            "angry",
            "happy",
            "cute",
            "love",
            "etc",
    };
    /**
     * Starts at -1 so the first increment lands on index 0.
     */
    static int moodIndex = -1;
    /**
     * Built on the first pickAction call and never rebuilt, so it lasts as long as the class stays
     * loaded.
     */
    static HashMap<String, ArrayList<ActionInfo>> actionsByMood = null;
    static int counter = 0;
/**
 * String 에서 Action 정보를 parsing하여 오브젝트로 만든다
 */
static class ActionInfo {
    /**
     * The unparsed source string, returned by toString.
     */
    String actionText;
    String mood;
    String imageName;
    /**
     * Relative chance within its mood; each unit counts as ten slots in pickAction.
     */
    float weight;

    FacePosition position;
    /**
     * Bounds for getScale. The face drawers use the value as a fraction of face width, and the
     * other drawers multiply it into the height-based scale.
     */
    float minScale;
    float maxScale;

    /**
     * Degrees passed to Matrix.postRotate, which turn clockwise on screen.
     */
    float rotation;
    boolean flipped;
    /**
     * Offsets written for a 1280-pixel-high image. The drawers multiply them by that height ratio.
     */
    float offsetX;
    float offsetY;

    /**
     * Parses nine '|'-separated fields in order: mood, image name, weight, position ordinal, scale
     * as "min" or "min-max", rotation, flip flag, x offset and y offset. For example,
     * "happy|a.png|1.5|3|0.8-1.2|0|n|10|-20" gives position LeftTop and an unflipped scale range
     * of 0.8 to 1.2. Fewer fields or an ordinal of 12 or more throw
     * ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
     */
    public ActionInfo(String actStr) {
        this.actionText = actStr;

        String[] args = actStr.split("\\|");
        int idx = 0;
        this.mood = args[idx++];
        this.imageName = args[idx++];
        this.weight = Float.valueOf(args[idx++]);

        int nPos = Integer.valueOf(args[idx++]);
        this.position = FacePosition.values()[nPos];

        // Because '-' separates the range, a negative scale cannot be written.
        String[] scales = args[idx++].split("-");
        this.minScale = Float.valueOf(scales[0]);
        this.maxScale = scales.length == 2 ? Float.valueOf(scales[1]) : this.minScale;

        this.rotation = Float.valueOf(args[idx++]);

        // Only "y" or "Y" sets flipped; any other text leaves it false.
        this.flipped = "y".equals(args[idx++].toLowerCase());

        this.offsetX = Float.valueOf(args[idx++]);
        this.offsetY = Float.valueOf(args[idx++]);

    }

    /**
     * Random value in steps of 0.1 from minScale. For 0.8 to 1.2 the span times ten is truncated
     * to 4, so n is 5, and a draw of 3 returns 1.1. Each drawer calls this anew, so every
     * placement gets its own size.
     */
    public float getScale() {
        if (this.minScale == this.maxScale) return this.minScale;
        int n = (int) ((maxScale - minScale) * 10) + 1;
        int rValue = AppUtils.getRandomInt(n);
        return this.minScale + rValue / 10f;
    }

    @Override
    public String toString() {
        return actionText;
    }
}


    /**
     * Places the action to the left of the face and vertically centred on it. Face positions are
     * upper-left corners. For example, on a 600-wide bitmap, a face at x 400 that is 300 wide at
     * full size, with getScale 0.5, gives actionScale 0.25 and nWidth 150. Then nCenterX is 325
     * and the image spans x 250 to 400, so its right edge meets the face's left edge.
     */
    void drawFaceSide(Canvas canvas, Bitmap bmpAction, Face face, float scale, ActionInfo info) {
        if (face == null) return;
        PointF pos = face.getPosition();
        pos.x *= scaleFactor;
        pos.y *= scaleFactor;
        if (pos == null) return;

        // Size depends only on face width and getScale; the scale parameter affects only the
        // offsets.
        float actionScale = face.getWidth() * scaleFactor * info.getScale() / (float) bmpAction.getWidth();

        int nWidth = (int) (bmpAction.getWidth() * actionScale);
        int nHeight = (int) (bmpAction.getHeight() * actionScale);

        int nOffsetX = (int) (info.offsetX * scale);
        int nOffsetY = (int) (info.offsetY * scale);

        int nCenterX = (int) (pos.x - nWidth / 2);
        // Vertical middle of the face box in full-size pixels.
        int nCenterY = (int) (pos.y + face.getHeight() * scaleFactor / 2);

        Matrix matrix = new Matrix();
        matrix.postRotate(info.rotation);

        // postRotate turns the image about its own origin, which moves its centre. (xx, yy) is
        // where the centre (x, y) lands after the turn, and the offsets shift it back so the image
        // spins about its centre. For 200×100 at 90 degrees, the centre (100, 50) lands at (-50,
        // 100), so the offsets gain 150 and lose 50.
        if (info.rotation != 0) {
            double x = nWidth/2.0;
            double y = nHeight/2.0;
            double rr = (Math.atan(x/y) * 180 / Math.PI - info.rotation) * Math.PI / 180;

            double r = Math.sqrt(x*x + y*y);

            int xx = (int) (r * Math.sin(rr));
            int yy = (int) (r * Math.cos(rr));

            nOffsetX -= (xx - x);
            nOffsetY -= (yy - y);
        }

        // A negative x scale mirrors the image to the left of its origin, so the flipped
        // translation uses the right edge (left edge plus nWidth) to cover the same box as the
        // unflipped case.
        if (info.flipped) {
            matrix.postScale(-actionScale, actionScale);
            matrix.postTranslate(nOffsetX + (nWidth/2 + nCenterX), nOffsetY + (nCenterY - nHeight/2));
        } else {
            matrix.postScale(actionScale, actionScale);
            matrix.postTranslate(nOffsetX + (nCenterX - nWidth/2), nOffsetY + (nCenterY - nHeight/2));
        }
        canvas.drawBitmap(bmpAction, matrix, paint);
    }

    /**
     * Centres the action horizontally on the face, with its vertical middle on the face box's top
     * edge, so half of it rises above the head. It is sized as getScale times the face width.
     */
    void drawFaceTop(Canvas canvas, Bitmap bmpAction, Face face, float scale, ActionInfo info) {
        if (face == null) return;
        PointF pos = face.getPosition();
        pos.x *= scaleFactor;
        pos.y *= scaleFactor;
        if (pos == null) return;
        float fFaceWidth = face.getWidth() * scaleFactor;

        float actionScale = info.getScale()*fFaceWidth / (float) bmpAction.getWidth();

        int nWidth = (int) (bmpAction.getWidth() * actionScale);
        int nHeight = (int) (bmpAction.getHeight() * actionScale);

        int nOffsetX = (int) (info.offsetX * scale);
        int nOffsetY = (int) (info.offsetY * scale);

        // Face centre x in full-size pixels.
        int nCenterX = (int) ((fFaceWidth / 2) + pos.x);
        int nCenterY = (int) pos.y;
        Matrix matrix = new Matrix();
        matrix.postRotate(info.rotation);

        // Same centre-preserving rotation offset as in drawFaceSide.
        if (info.rotation != 0) {
            double x = nWidth/2.0;
            double y = nHeight/2.0;
            double rr = (Math.atan(x/y) * 180 / Math.PI - info.rotation) * Math.PI / 180;

            double r = Math.sqrt(x*x + y*y);

            int xx = (int) (r * Math.sin(rr));
            int yy = (int) (r * Math.cos(rr));

            nOffsetX -= (xx - x);
            nOffsetY -= (yy - y);
        }

        // The flipped case translates to the right edge of the same box, as in drawFaceSide.
        if (info.flipped) {
            matrix.postScale(-actionScale, actionScale);
            matrix.postTranslate(nCenterX + nWidth/2 + nOffsetX, nCenterY - nHeight/2 + nOffsetY);
        } else {
            matrix.postScale(actionScale, actionScale);
            matrix.postTranslate(nCenterX - nWidth /2 + nOffsetX, nCenterY - nHeight/2 + nOffsetY);
        }
        canvas.drawBitmap(bmpAction, matrix, paint);

    }

    /**
     * The offsets are scaled before getScale is multiplied in, so they follow the image height but
     * not the action's own random size. Candidate points lie in the middle half of the canvas: on
     * a 1080-wide canvas, x is 270 plus a draw below 540.
     */
    void drawRandomPlacement(Canvas canvas, Bitmap bmpAction, float scale, Face face, ActionInfo info) {
        int nWidth;
        int nHeight;
        int nOffsetX;
        int nOffsetY;
        int nCenterX = 0;
        int nCenterY = 0;

        nOffsetX = (int) (info.offsetX * scale);
        nOffsetY = (int) (info.offsetY * scale);

        scale *= info.getScale();

        nWidth = (int) (bmpAction.getWidth() * scale);
        nHeight = (int) (bmpAction.getHeight() * scale);

        int nHalfWidth = canvas.getWidth() / 2;
        int nHalfHeight = canvas.getHeight() / 2;
        // retry while the picked point lies fully inside the face
        for(int i=0; i<50; i++) {
            nCenterX = nHalfWidth / 2 + AppUtils.getRandomInt(nHalfWidth);
            nCenterY = nHalfHeight / 2 + AppUtils.getRandomInt(nHalfHeight);
            // With no face, the first candidate is taken.
            if (face == null) {
                break;
            }
            PointF pos = face.getPosition();
            pos.x *= scaleFactor;
            pos.y *= scaleFactor;
            // Stops at the first candidate whose box, taking the point as its upper-left corner,
            // is not wholly inside the face box. After 50 candidates that are inside, the last one
            // is used anyway.
            if (pos == null || nCenterX < pos.x || nCenterY < pos.y || (nCenterX + nWidth) > (pos.x + face.getWidth() * scaleFactor) || (nCenterY + nHeight) > (pos.y + face.getHeight() * scaleFactor)) {
                break;
            }
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(info.rotation);

        // Same centre-preserving rotation offset as in drawFaceSide.
        if (info.rotation != 0) {
            double x = nWidth/2.0;
            double y = nHeight/2.0;
            double rr = (Math.atan(x/y) * 180 / Math.PI - info.rotation) * Math.PI / 180;
            double r = Math.sqrt(x*x + y*y);
            int xx = (int) (r * Math.sin(rr));
            int yy = (int) (r * Math.cos(rr));
            nOffsetX -= (xx - x);
            nOffsetY -= (yy - y);
        }

        // The candidate point becomes the image's centre. A flipped image translates to its right
        // edge so it covers the same box.
        if (info.flipped) {
            matrix.postScale(-scale, scale);
            matrix.postTranslate(nCenterX + nWidth/2 + nOffsetX, nCenterY - nHeight/2 + nOffsetY);
        } else {
            matrix.postScale(scale, scale);
            matrix.postTranslate(nCenterX - nWidth /2 + nOffsetX, nCenterY - nHeight/2 + nOffsetY);
        }
        canvas.drawBitmap(bmpAction, matrix, paint);
    }

    /**
     * Returns false when the pet resource or an action is missing. Otherwise it returns true, even
     * when the image entry is absent and nothing is drawn.
     */
    boolean applyPetDecoration(Bitmap bmp, Face face) {
        Context ctx = AppEnvironment.getInstance().getContext();

        ObjResource pet = ObjResourceManager.getInstance().loadObjResource(ctx, "pet", AppUtils.PET_ID);
        if (pet == null) return false;

        ActionInfo action = pickAction(ctx, (face != null));
        if (action == null) return false;

        Canvas canvas = new Canvas();
        canvas.setBitmap(bmp);
        Bitmap bmpAction = loadPetImage(pet, action.imageName);
        if (bmpAction != null) {
            // Height ratio against 1280: a 1920-high photo gives 1.5 and a 960-high one 0.75. Edge
            // placements and offsets are sized from it.
            float scale = (float) bmp.getHeight() / 1280f;
            switch (action.position) {
                // These receive the face, which is null on the no-face path. pickAction keeps such
                // actions out in that case.
                case FaceSide: drawFaceSide(canvas, bmpAction, face, scale, action); break;
                case FaceTop: drawFaceTop(canvas, bmpAction, face, scale, action); break;

                case LeftTop: drawLeftTop(canvas, bmpAction, scale, action); break;
                case Top: drawTop(canvas, bmpAction, scale, action); break;
                case RightTop: drawRightTop(canvas, bmpAction, scale, action); break;
                case RightBottom: drawRightBottom(canvas, bmpAction, scale, action); break;
                case Bottom: drawBottom(canvas, bmpAction, scale, action); break;
                case LeftBottom: drawLeftBottom(canvas, bmpAction, scale, action); break;
                case Left: drawLeft(canvas, bmpAction, scale, action); break;
                case Right: drawRight(canvas, bmpAction, scale, action); break;
                    // None and Random land here, with the face possibly null.
                    default:
                    drawRandomPlacement(canvas, bmpAction, scale, face, action);
                    break;
            }
        }
        canvas.setBitmap(null);
        return true;
    }

    /**
     * Pins the action to the top-left corner, shifted by the scaled offsets.
     */
    void drawLeftTop(Canvas canvas, Bitmap bmpAction, float scale, ActionInfo info) {
        int nWidth;
        int nHeight;
        int nOffsetX;
        int nOffsetY;

        nOffsetX = (int) (info.offsetX * scale);
        nOffsetY = (int) (info.offsetY * scale);

        scale *= info.getScale();

        nWidth = (int) (bmpAction.getWidth() * scale);
        nHeight = (int) (bmpAction.getHeight() * scale);

        Matrix matrix = new Matrix();
        matrix.postRotate(info.rotation);

        // Same centre-preserving rotation offset as in drawFaceSide.
        if (info.rotation != 0) {
            double x = nWidth/2.0;
            double y = nHeight/2.0;
            double rr = (Math.atan(x/y) * 180 / Math.PI - info.rotation) * Math.PI / 180;

            double r = Math.sqrt(x*x + y*y);

            int xx = (int) (r * Math.sin(rr));
            int yy = (int) (r * Math.cos(rr));

            nOffsetX -= (xx - x);
            nOffsetY -= (yy - y);
        }

        if (info.flipped) {
            matrix.postScale(-scale, scale);
            // The mirrored image extends left of its origin, so adding nWidth keeps it in the same
            // corner box.
            matrix.postTranslate(nOffsetX + nWidth, nOffsetY);
        } else {
            matrix.postScale(scale, scale);
            matrix.postTranslate(nOffsetX, nOffsetY);
        }
        canvas.drawBitmap(bmpAction, matrix, paint);
    }

    /**
     * Centres the action horizontally on the top edge. On a 720-wide canvas with a 168-wide
     * action, x is (720 - 168) / 2 = 276. When flipped, x is (720 + 168) / 2 = 444, the right edge
     * of that box, because the mirrored image extends to the left.
     */
    void drawTop(Canvas canvas, Bitmap bmpAction, float scale, ActionInfo info) {
        int nWidth;
        int nHeight;
        int nOffsetX;
        int nOffsetY;

        nOffsetX = (int) (info.offsetX * scale);
        nOffsetY = (int) (info.offsetY * scale);

        scale *= info.getScale();

        nWidth = (int) (bmpAction.getWidth() * scale);
        nHeight = (int) (bmpAction.getHeight() * scale);

        Matrix matrix = new Matrix();
        matrix.postRotate(info.rotation);

        // Same centre-preserving rotation offset as in drawFaceSide.
        if (info.rotation != 0) {
            double x = nWidth/2.0;
            double y = nHeight/2.0;
            double rr = (Math.atan(x/y) * 180 / Math.PI - info.rotation) * Math.PI / 180;

            double r = Math.sqrt(x*x + y*y);

            int xx = (int) (r * Math.sin(rr));
            int yy = (int) (r * Math.cos(rr));

            nOffsetX -= (xx - x);
            nOffsetY -= (yy - y);
        }

        if (info.flipped) {
            matrix.postScale(-scale, scale);
            matrix.postTranslate(nOffsetX + (canvas.getWidth() + nWidth)/2 , nOffsetY);
        } else {
            matrix.postScale(scale, scale);
            matrix.postTranslate(nOffsetX + (canvas.getWidth() - nWidth)/2, nOffsetY);
        }
        canvas.drawBitmap(bmpAction, matrix, paint);
    }

    /**
     * Puts the action's right edge flush with the canvas's right edge at the top. When flipped, it
     * translates to the canvas width, since the mirrored image extends to the left.
     */
    void drawRightTop(Canvas canvas, Bitmap bmpAction, float scale, ActionInfo info) {
        int nWidth;
        int nHeight;
        int nOffsetX;
        int nOffsetY;

        nOffsetX = (int) (info.offsetX * scale);
        nOffsetY = (int) (info.offsetY * scale);

        scale *= info.getScale();

        nWidth = (int) (bmpAction.getWidth() * scale);
        nHeight = (int) (bmpAction.getHeight() * scale);

        Matrix matrix = new Matrix();
        matrix.postRotate(info.rotation);

        // Same centre-preserving rotation offset as in drawFaceSide.
        if (info.rotation != 0) {
            double x = nWidth/2.0;
            double y = nHeight/2.0;
            double rr = (Math.atan(x/y) * 180 / Math.PI - info.rotation) * Math.PI / 180;

            double r = Math.sqrt(x*x + y*y);

            int xx = (int) (r * Math.sin(rr));
            int yy = (int) (r * Math.cos(rr));

            nOffsetX -= (xx - x);
            nOffsetY -= (yy - y);
        }

        if (info.flipped) {
            matrix.postScale(-scale, scale);
            matrix.postTranslate(nOffsetX + canvas.getWidth(), nOffsetY);
        } else {
            matrix.postScale(scale, scale);
            matrix.postTranslate(nOffsetX + (canvas.getWidth() - nWidth), nOffsetY);
        }
        canvas.drawBitmap(bmpAction, matrix, paint);
    }

    /**
     * Puts the action flush with the bottom-right corner. canvas height minus nHeight places its
     * bottom edge on the canvas bottom.
     */
    void drawRightBottom(Canvas canvas, Bitmap bmpAction, float scale, ActionInfo info) {
        int nWidth;
        int nHeight;
        int nOffsetX;
        int nOffsetY;

        nOffsetX = (int) (info.offsetX * scale);
        nOffsetY = (int) (info.offsetY * scale);

        scale *= info.getScale();

        nWidth = (int) (bmpAction.getWidth() * scale);
        nHeight = (int) (bmpAction.getHeight() * scale);

        Matrix matrix = new Matrix();
        matrix.postRotate(info.rotation);

        // Same centre-preserving rotation offset as in drawFaceSide.
        if (info.rotation != 0) {
            double x = nWidth/2.0;
            double y = nHeight/2.0;
            double rr = (Math.atan(x/y) * 180 / Math.PI - info.rotation) * Math.PI / 180;

            double r = Math.sqrt(x*x + y*y);

            int xx = (int) (r * Math.sin(rr));
            int yy = (int) (r * Math.cos(rr));

            nOffsetX -= (xx - x);
            nOffsetY -= (yy - y);
        }

        if (info.flipped) {
            matrix.postScale(-scale, scale);
            matrix.postTranslate(nOffsetX + canvas.getWidth(), nOffsetY + (canvas.getHeight() - nHeight));
        } else {
            matrix.postScale(scale, scale);
            matrix.postTranslate(nOffsetX + (canvas.getWidth() - nWidth), nOffsetY + (canvas.getHeight() - nHeight));
        }
        canvas.drawBitmap(bmpAction, matrix, paint);
    }

    /**
     * Centres the action horizontally along the bottom edge, using the same flip handling as
     * drawTop.
     */
    void drawBottom(Canvas canvas, Bitmap bmpAction, float scale, ActionInfo info) {
        int nWidth;
        int nHeight;
        int nOffsetX;
        int nOffsetY;

        nOffsetX = (int) (info.offsetX * scale);
        nOffsetY = (int) (info.offsetY * scale);

        scale *= info.getScale();

        nWidth = (int) (bmpAction.getWidth() * scale);
        nHeight = (int) (bmpAction.getHeight() * scale);

        Matrix matrix = new Matrix();
        matrix.postRotate(info.rotation);

        // Same centre-preserving rotation offset as in drawFaceSide.
        if (info.rotation != 0) {
            double x = nWidth/2.0;
            double y = nHeight/2.0;
            double rr = (Math.atan(x/y) * 180 / Math.PI - info.rotation) * Math.PI / 180;

            double r = Math.sqrt(x*x + y*y);

            int xx = (int) (r * Math.sin(rr));
            int yy = (int) (r * Math.cos(rr));

            nOffsetX -= (xx - x);
            nOffsetY -= (yy - y);
        }

        if (info.flipped) {
            matrix.postScale(-scale, scale);
            matrix.postTranslate(nOffsetX + (canvas.getWidth() + nWidth)/2 , nOffsetY + (canvas.getHeight() - nHeight));
        } else {
            matrix.postScale(scale, scale);
            matrix.postTranslate(nOffsetX + (canvas.getWidth() - nWidth)/2, nOffsetY + (canvas.getHeight() - nHeight));
        }
        canvas.drawBitmap(bmpAction, matrix, paint);
    }

    /**
     * Puts the action flush with the bottom-left corner. When flipped, it shifts by nWidth to keep
     * the same box.
     */
    void drawLeftBottom(Canvas canvas, Bitmap bmpAction, float scale, ActionInfo info) {
        int nWidth;
        int nHeight;
        int nOffsetX;
        int nOffsetY;

        nOffsetX = (int) (info.offsetX * scale);
        nOffsetY = (int) (info.offsetY * scale);

        scale *= info.getScale();

        nWidth = (int) (bmpAction.getWidth() * scale);
        nHeight = (int) (bmpAction.getHeight() * scale);

        Matrix matrix = new Matrix();
        matrix.postRotate(info.rotation);

        // Same centre-preserving rotation offset as in drawFaceSide.
        if (info.rotation != 0) {
            double x = nWidth/2.0;
            double y = nHeight/2.0;
            double rr = (Math.atan(x/y) * 180 / Math.PI - info.rotation) * Math.PI / 180;

            double r = Math.sqrt(x*x + y*y);

            int xx = (int) (r * Math.sin(rr));
            int yy = (int) (r * Math.cos(rr));

            nOffsetX -= (xx - x);
            nOffsetY -= (yy - y);
        }

        if (info.flipped) {
            matrix.postScale(-scale, scale);
            matrix.postTranslate(nOffsetX + nWidth, nOffsetY + (canvas.getHeight() - nHeight));
        } else {
            matrix.postScale(scale, scale);
            matrix.postTranslate(nOffsetX, nOffsetY + (canvas.getHeight() - nHeight));
        }
        canvas.drawBitmap(bmpAction, matrix, paint);
    }

    /**
     * Puts the action on the left edge, centred vertically with (canvas height - nHeight) / 2.
     */
    void drawLeft(Canvas canvas, Bitmap bmpAction, float scale, ActionInfo info) {
        int nWidth;
        int nHeight;
        int nOffsetX;
        int nOffsetY;

        nOffsetX = (int) (info.offsetX * scale);
        nOffsetY = (int) (info.offsetY * scale);

        scale *= info.getScale();

        nWidth = (int) (bmpAction.getWidth() * scale);
        nHeight = (int) (bmpAction.getHeight() * scale);

        Matrix matrix = new Matrix();
        matrix.postRotate(info.rotation);

        // Same centre-preserving rotation offset as in drawFaceSide.
        if (info.rotation != 0) {
            double x = nWidth/2.0;
            double y = nHeight/2.0;
            double rr = (Math.atan(x/y) * 180 / Math.PI - info.rotation) * Math.PI / 180;

            double r = Math.sqrt(x*x + y*y);

            int xx = (int) (r * Math.sin(rr));
            int yy = (int) (r * Math.cos(rr));

            nOffsetX -= (xx - x);
            nOffsetY -= (yy - y);
        }

        if (info.flipped) {
            matrix.postScale(-scale, scale);
            matrix.postTranslate(nOffsetX + nWidth, nOffsetY + (canvas.getHeight() - nHeight)/2);
        } else {
            matrix.postScale(scale, scale);
            matrix.postTranslate(nOffsetX, nOffsetY + (canvas.getHeight() - nHeight)/2);
        }
        canvas.drawBitmap(bmpAction, matrix, paint);
    }

    /**
     * Puts the action on the right edge, centred vertically. When flipped, it translates to the
     * full canvas width.
     */
    void drawRight(Canvas canvas, Bitmap bmpAction, float scale, ActionInfo info) {
        int nWidth;
        int nHeight;
        int nOffsetX;
        int nOffsetY;

        nOffsetX = (int) (info.offsetX * scale);
        nOffsetY = (int) (info.offsetY * scale);

        scale *= info.getScale();

        nWidth = (int) (bmpAction.getWidth() * scale);
        nHeight = (int) (bmpAction.getHeight() * scale);

        Matrix matrix = new Matrix();
        matrix.postRotate(info.rotation);

        // Same centre-preserving rotation offset as in drawFaceSide.
        if (info.rotation != 0) {
            double x = nWidth/2.0;
            double y = nHeight/2.0;
            double rr = (Math.atan(x/y) * 180 / Math.PI - info.rotation) * Math.PI / 180;

            double r = Math.sqrt(x*x + y*y);

            int xx = (int) (r * Math.sin(rr));
            int yy = (int) (r * Math.cos(rr));

            nOffsetX -= (xx - x);
            nOffsetY -= (yy - y);
        }

        if (info.flipped) {
            matrix.postScale(-scale, scale);
            matrix.postTranslate(nOffsetX + canvas.getWidth(), nOffsetY + (canvas.getHeight() - nHeight)/2);
        } else {
            matrix.postScale(scale, scale);
            matrix.postTranslate(nOffsetX + (canvas.getWidth() - nWidth), nOffsetY + (canvas.getHeight() - nHeight)/2);
        }
        canvas.drawBitmap(bmpAction, matrix, paint);
    }

    /**
     * Overlay record whose anchor points and eye span are kept in the pixels of the size it was
     * last set to. Callers reset it to the decoded size before scaling, so those points always
     * match the bitmap being drawn.
     */
    class DecoAsset {
        int resId;
        int width;
        int height;

        /**
         * Anchor placed on the face's nose base when drawing.
         */
        public Point nose;
        public Point lEye;
        public Point rEye;
        /**
         * Reference eye span in current pixels, 100 at the declared size. The face's eye distance
         * divided by this gives the draw scale.
         */
        public int eyeDistance;

        /**
         * Takes only the nose anchor; lEye and rEye stay null.
         */
        public DecoAsset(int nRes, int nWidth, int nHeight, Point nose) {
            this.resId = nRes;
            this.width = nWidth;
            this.height = nHeight;

            this.nose = nose;
            this.eyeDistance = 100;
        }

        public int getId() {
            return this.resId;
        }
        /**
         * The ratio comes from the width alone, and the height is only stored. For a declared
         * width of 403 set to 806, the factor is 2: the anchor (215, 435) becomes (430, 870) and
         * eyeDistance goes from 100 to 200.
         */
        public void setWidthHeight(int w, int h) {
            float factor = (float) w / (float) this.width;
            this.width = w;
            this.height = h;
            // When both eye points exist, they are rescaled and the span is recomputed from their
            // x distance.
            if (this.lEye != null && this.rEye != null) {
                this.lEye = new Point((int) (this.lEye.x * factor), (int) (this.lEye.y * factor));
                this.rEye = new Point((int) (this.rEye.x * factor), (int) (this.rEye.y * factor));
                this.eyeDistance = this.rEye.x - this.lEye.x;
            }
            if (this.nose != null) {
                this.nose = new Point((int) (this.nose.x * factor), (int) (this.nose.y * factor));
                // The compound assignment truncates the scaled span to int.
                this.eyeDistance *= factor;
            }
        }
    }
}
