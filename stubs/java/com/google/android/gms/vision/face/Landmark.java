// Plain stand-in for Google Play services' vision Landmark (type values as in the library; they are stored in PhotoDB.dat).
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public abstract class Landmark {
    public static final int LEFT_EYE = 4;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_EYE = 10;

    public abstract PointF getPosition();
    public abstract int getType();
}
