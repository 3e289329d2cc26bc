// Plain stand-in for Google Play services' vision Face (the stand-in FaceDetector never makes one).
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.List;

public abstract class Face {
    public abstract int getId();
    public abstract PointF getPosition();
    public abstract float getWidth();
    public abstract float getHeight();
    public abstract float getEulerY();
    public abstract float getEulerZ();
    public abstract List<Landmark> getLandmarks();
    public abstract float getIsLeftEyeOpenProbability();
    public abstract float getIsRightEyeOpenProbability();
    public abstract float getIsSmilingProbability();
}
