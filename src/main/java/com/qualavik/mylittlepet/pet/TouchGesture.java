/*
 * Classifies a single-finger touch as a tap, swipe, petting or circle from the samples gathered
 * since touchStart. touchStart clears the list and must come first, because touchMove reads the
 * first sample's timestamp. touchMove adds a sample and re-analyses, treating the touch as timed
 * out after 2000 ms; touchEnd re-analyses it as finished. Once a type other than None is found it
 * stays fixed, and later moves and the end call return it unchanged until the next touchStart.
 * Coordinates are divided by the display density, so every threshold is in dp.
 */
package com.qualavik.mylittlepet.pet;

import android.graphics.Point;

import app.util.AppLogger;

import com.qualavik.mylittlepet.core.AppEnvironment;

import java.util.ArrayList;

public class TouchGesture {
    public enum TouchType {
        None,
        Tap,
        FastestSwipe,
        FastSwipe,
        SlowSwipe,
        Petting,
        FastPetting,
        Circle,
        Circle2,
        Circle3
    }

    class TouchSample {
        int touchX, touchY;
        long timestamp;

        public TouchSample(int x, int y, long timestamp) {
            touchX = x;
            touchY = y;
            this.timestamp = timestamp;
        }
    }

    ArrayList<TouchSample> samples;
    TouchType touchType = TouchType.None;
    Point swipePoint;

    public TouchGesture() {
        samples = new ArrayList<TouchSample>();
        swipePoint = new Point();
    }

    public TouchType analyzeTouchList(boolean timedOut, boolean touchEnd) {
        // A finished touch counts as timed out, so at the end little travel becomes a Tap rather
        // than None. None means no decision yet.
        timedOut |= touchEnd;

        TouchType result = TouchType.Tap;
        if ( samples.size() > 1 ) {
            TouchSample sample0 = samples.get(0);
            double deviPixel = AppEnvironment.getInstance().getDensity();
            double dX0 = sample0.touchX / deviPixel;
            double dY0 = sample0.touchY / deviPixel;
            double dX1, dY1;
            long diff = samples.get(samples.size()-1).timestamp - sample0.timestamp;
            // Equal first and last timestamps would divide by zero in the velocity step, so this
            // input is settled here.
            if ( diff == 0 ) {
                return timedOut ? TouchType.Tap : TouchType.None;
            }

            double mx, my;
            double minX, maxX, minY, maxY;
            // The sentinels assume dp coordinates within ±99999. The midpoint of the resulting box
            // (mx, my) becomes the centre for all the angle sums.
            minX = minY = 99999;
            maxX = maxY = -99999;

            // Point Min/Max
            for ( TouchSample sample : samples ) {
                dX1 = sample.touchX / deviPixel;
                dY1 = sample.touchY / deviPixel;

                if ( dX1 < minX ) minX = dX1;
                if ( dX1 > maxX ) maxX = dX1;
                if ( dY1 < minY ) minY = dY1;
                if ( dY1 > maxY ) maxY = dY1;
            }
            mx = (maxX + minX) / 2;
            my = (maxY + minY) / 2;

            double intDiffX = 0;
            double intDiffY = 0;
            double intAngle = 0;
            // The first sample's angle around the box centre, in degrees. Later angles are shifted
            // into 0..360.
            double angleFrom = Math.atan2(dX0-mx, dY0-my) * 180 / Math.PI;
            double intRotation = 0;

            for ( TouchSample sample : samples ) {
                if ( sample == sample0 ) {
                    continue;
                }

                dX1 = sample.touchX / deviPixel;
                dY1 = sample.touchY / deviPixel;

                // These add up the absolute movement along each axis step by step, so they measure
                // path length, not net displacement.
                intDiffX += Math.abs(dX1 - dX0);
                intDiffY += Math.abs(dY1-dY0);

                // Circle 확인을 위한 각도 계산
                double angleTo = Math.atan2(dX1-mx, dY1-my) * 180 / Math.PI;
                if ( angleTo < 0 ) {
                    angleTo += 360;
                }

                double dAngle = (angleTo - angleFrom);
                // A jump of 270 degrees or more is read as wrapping past 0/360: 350 to 10 gives
                // -340, which becomes +20. intAngle adds absolute turning while intRotation keeps
                // the sign, so back-and-forth rubbing cancels in intRotation but not in intAngle.
                if ( dAngle >= 270 ) {
                    dAngle = (angleTo - angleFrom - 360);
                } else if ( dAngle <= -270 ) {
                    dAngle = (angleTo - angleFrom + 360);
                }
                intAngle += Math.abs(dAngle);
                intRotation += dAngle;

                angleFrom = angleTo;
                dX0 = dX1;
                dY0 = dY1;
            }

            // 이동 평균 속도와 거리
            double velocityX = intDiffX * 1000 / diff;
            double velocityY = intDiffY * 1000 / diff;
            double velocity = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
            double dist = velocity * diff / 1000;

            if ( dist < 10 && !timedOut ) {
                return TouchType.None; // Touch Ready
            } else if ( dist < 10 && timedOut ) {
                return TouchType.Tap;
            }

            // Offset from the first to the last sample
            double shortX = dX0 - sample0.touchX / deviPixel;
            double shortY = dY0 - sample0.touchY / deviPixel;
            double shortDist = Math.sqrt(shortX*shortX + shortY*shortY);
            AppLogger.writeLog(AppLogger.TAG_TOUCH, String.format("Short D : %.1f", shortDist));
            // A swipe needs a finished touch whose path is under 1.2 times its straight offset,
            // that is, a nearly straight stroke: a 100 dp path with a 90 dp offset qualifies
            // because 100 < 108. swipePoint stores that offset in pixels.
            if ( touchEnd && dist < shortDist * 1.2 ) {
                swipePoint.set((int)(shortX*deviPixel), (int)(shortY*deviPixel));

                if ( dist < 60 ) {
                    result = TouchType.FastestSwipe;
                } else if ( dist > 150 ) {
                    result = TouchType.FastSwipe;
                } else {
                    // In the 60..150 dp band, only a path under 90 dp moving faster than 600 dp/s
                    // counts as FastestSwipe.
                    if ( dist < 90 && velocity > 600 ) {
                        result = TouchType.FastestSwipe;
                    } else {
                        result = TouchType.SlowSwipe;
                    }
                }

            } else {
                // A curved or unfinished stroke is classified only at the end. While moving, even
                // after the 2000 ms timeout, it stays None, so the timeout can only turn a nearly
                // still finger into a Tap.
                if ( !timedOut ) {
                    result = TouchType.None; // Touch Ready
                } else if ( !touchEnd ) {
                    result = TouchType.None;
                } else {
                    boolean isCircle = false;
                    // A circle needs more than 270 degrees of total turning, with the cancelled
                    // share under a tenth. For example, intAngle 600 and intRotation -580 give
                    // delta 20 < 60, which is Circle2 because 540 ≤ 600 < 900.
                    if ( intAngle >  270 ) {
                        double delta = intAngle - Math.abs(intRotation);
                        if ( delta < intAngle/10 ) {
                            isCircle = true;
                        }
                    }
                    if ( isCircle ) {
                        if ( intAngle < 540 ) {
                            result = TouchType.Circle;
                        } else if ( intAngle < 900 ) {
                            result = TouchType.Circle2;
                        } else {
                            result = TouchType.Circle3;
                        }
                    } else {
                        result = TouchType.Petting;
                    }
                }
            }
        } else {
            // With one sample there is no motion to measure, so the result depends only on whether
            // the touch has timed out or ended.
            result = timedOut ? TouchType.Tap : TouchType.None;
        }

        return result;
    }

    void updateTouchType(boolean swipeTimer, boolean handUp) {
        touchType = analyzeTouchList(swipeTimer, handUp);
        if ( touchType != TouchType.None && AppLogger.canLog ) {
            AppLogger.writeLog(AppLogger.TAG_TOUCH, "Touch Motion : " + touchType +
                    ", timeout : " + swipeTimer);
        }
    }
    public TouchType getTouchType() {
        return touchType;
    }
    public Point getSwipePoint() {
        return swipePoint;
    }
    public TouchType touchEnd() {
        // A type already decided by touchMove wins over a fresh analysis at the end.
        if ( touchType != TouchType.None ) {
            return touchType;
        }
        updateTouchType(false, true);
        return touchType;
    }

    public TouchType touchMove(int x, int y, long timestamp) {
        if ( touchType != TouchType.None ) {
            return touchType;
        }
        // Measured from the first sample, so a touch longer than 2000 ms is analysed as timed out
        // on every later move.
        long elapsed = timestamp - samples.get(0).timestamp;

        samples.add(new TouchSample(x, y, timestamp));
        updateTouchType(elapsed > 2000, false);
        return touchType;
    }

    public void touchStart(int x, int y, long timestamp) {
        touchType = TouchType.None;
        samples.clear();
        samples.add(new TouchSample(x, y, timestamp));
    }
}
