/*
 * Keeps a Parcelable copy of one Mobile Vision face: its bounding box, head angles, landmarks and
 * eye and smile probabilities, so the data can outlive the detector and pass between components.
 * One constructor copies a detected Face, and another builds a rescaled, shifted copy of an
 * existing PhotoFace. The Parcel constructor restores what writeToParcel stored, in the same field
 * order. Landmarks are held as PhotoLandmark objects and go through the same transform as the face
 * box.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import java.util.ArrayList;
import java.util.List;

public class PhotoFace implements Parcelable {
    /**
     * Tracking id from the detector; scaled copies keep it unchanged.
     */
    int id;
    /**
     * Upper-left corner of the face box, in the coordinates of whichever image the face was last
     * mapped to.
     */
    PointF position;
    float width;
    float height;

    private float eulerY;
    private float eulerZ;

    private ArrayList<PhotoLandmark> landmarks = new ArrayList<>();

    /**
     * Returns the probability that the face’s left eye is open, or
     * Face.UNCOMPUTED_PROBABILITY if it is not computed.
     * The value is in range [0.0, 1.0].
     */
    private float isLeftEyeOpenProbability;

    /**
     * Returns the probability that the face’s right eye is open, or
     * Face.UNCOMPUTED_PROBABILITY if it is not computed.
     * The value is in range [0.0, 1.0].
     */
    private float isRightEyeOpenProbability;

    /**
     * Returns the probability that the face is smiling, or
     * Face.UNCOMPUTED_PROBABILITY if it is not computed.
     * The value is in range [0.0, 1.0].
     */
    private float isSmilingProbability;

    public PhotoFace(Face face) {
        id = face.getId();
        // A new PointF is filled here so this object owns its own point.
        position = new PointF();
        position.set(face.getPosition().x, face.getPosition().y);
        width = face.getWidth();
        height = face.getHeight();
        eulerY = face.getEulerY();
        eulerZ = face.getEulerZ();
        List<Landmark> lms = face.getLandmarks();
        for (Landmark lm : lms) {
            landmarks.add(new PhotoLandmark(lm));
        }
        isLeftEyeOpenProbability = face.getIsLeftEyeOpenProbability();
        isRightEyeOpenProbability = face.getIsRightEyeOpenProbability();
        isSmilingProbability = face.getIsSmilingProbability();
    }

    /**
     * Applies x*ratio + dx and y*ratio + dy to the position and to every landmark, and multiplies
     * width and height by ratio. Angles and probabilities don't depend on scale and are copied as
     * they are. Example: position (1000, 500) with ratio 0.3, dx -20 and dy -150 becomes (280, 0),
     * and a width of 400 becomes 120.
     */
    public PhotoFace(PhotoFace rhs, float ratio, int dx, int dy) {
        id = rhs.getId();
        position = new PointF();
        position.set(rhs.getPosition().x*ratio+dx, rhs.getPosition().y*ratio+dy);
        width = rhs.getWidth()*ratio;
        height = rhs.getHeight()*ratio;
        eulerY = rhs.getEulerY();
        eulerZ = rhs.getEulerZ();
        List<PhotoLandmark> lms = rhs.getLandmarks();
        for (PhotoLandmark lm : lms) {
            landmarks.add(new PhotoLandmark(lm, ratio, dx, dy));
        }
        isLeftEyeOpenProbability = rhs.getIsLeftEyeOpenProbability();
        isRightEyeOpenProbability = rhs.getIsRightEyeOpenProbability();
        isSmilingProbability = rhs.getIsSmilingProbability();
    }

    /**
     * Reads in the order writeToParcel writes. A null typed list is replaced with an empty one, so
     * getLandmarks never returns null to the loop in the scaling constructor.
     */
    protected PhotoFace(Parcel in) {
        id = in.readInt();
        position = in.readParcelable(PointF.class.getClassLoader());
        width = in.readFloat();
        height = in.readFloat();
        eulerY = in.readFloat();
        eulerZ = in.readFloat();
        landmarks = in.createTypedArrayList(PhotoLandmark.CREATOR);
        if (landmarks == null) landmarks = new ArrayList<>();
        isLeftEyeOpenProbability = in.readFloat();
        isRightEyeOpenProbability = in.readFloat();
        isSmilingProbability = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // PointF is itself Parcelable, so the point is written as a nested parcelable and read
        // back with its class loader.
        dest.writeParcelable(position, flags);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeFloat(eulerY);
        dest.writeFloat(eulerZ);
        dest.writeTypedList(landmarks);
        dest.writeFloat(isLeftEyeOpenProbability);
        dest.writeFloat(isRightEyeOpenProbability);
        dest.writeFloat(isSmilingProbability);
    }

    public float getEulerY() {
        return eulerY;
    }

    public float getEulerZ() {
        return eulerZ;
    }

    /**
     * Returns the live list, not a copy; adding or removing entries changes this face.
     */
    public ArrayList<PhotoLandmark> getLandmarks() {
        return landmarks;
    }

    public int getId() {
        return id;
    }

    public float getIsLeftEyeOpenProbability() {
        return isLeftEyeOpenProbability;
    }

    public float getIsRightEyeOpenProbability() {
        return isRightEyeOpenProbability;
    }

    public float getIsSmilingProbability() {
        return isSmilingProbability;
    }

    public float getHeight() {
        return height;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public static final Creator<PhotoFace> CREATOR = new Creator<PhotoFace>() {
        @Override
        public PhotoFace createFromParcel(Parcel in) {
            return new PhotoFace(in);
        }

        @Override
        public PhotoFace[] newArray(int size) {
            return new PhotoFace[size];
        }
    };
}
