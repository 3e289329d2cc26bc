/*
 * Detects a shake from accelerometer readings and broadcasts it as an EVTID_SHAKE event through
 * EventDispatcher. One shared instance is registered with the SensorManager by start and removed
 * by stop. Each reading that arrives more than 100 ms after the last sample becomes a scaled rate
 * of change on the X axis. Strong swings mainly along X are counted when their direction
 * alternates, and three counted swings fire the event, at most once per 2 seconds. Counting
 * restarts after more than 500 ms without a counted swing.
 */
package com.qualavik.mylittlepet.ui.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.util.AppLogger;
import app.command.EventDispatcher;

import com.qualavik.mylittlepet.core.AppUtils;

public class ShakeSensor implements SensorEventListener {

    private long lastSampleTime;      //마지막 체크 시간
    private long lastShakeTime;       //마지막 shake 이벤트 발생시간. 2초 이내 중복 발생을 막기 위해 사용
    private boolean lastDirectionNegative;      // 마지막 shake방향
    private long lastDetectTime;      //마지막 입력 시간. 0.5초 이상 입력이 없으면 shake횟수를 초기화한다

    /**
     * These start at -1 and lastSampleTime at 0, so the first sample divides by the whole clock
     * value and its rate is near zero.
     */
    private float lastX = -1.0f, lastY = -1.0f, lastZ = -1.0f;    //센서값
    private int shakeCount = 0;         //흔들기 인식 횟수

    private float peakAcceleration = 0.f;       //당김의 peak

    static ShakeSensor instance = null;
    Sensor sensor;

    public static ShakeSensor getInstance() {
        if (instance == null) instance = new ShakeSensor();
        return instance;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();
        // Measured from the last counted swing, not from the last reading.
        if ((curTime - lastDetectTime) > 500) {
            shakeCount = 0;
        }

        if ((curTime - lastSampleTime) > 100) {
            long diffTime = (curTime - lastSampleTime);
            float val = event.values[0];
            float valZ = event.values[2];

            // Change per millisecond, scaled by 10000. Example: X going from 1.0 to 3.0 over 200
            // ms gives 2 / 200 * 10000 = 100.
            float deltaX = (val - lastX) / diffTime * 10000;
            float speed = Math.abs(deltaX);        //정면 충돌 체크(3축중)
            float speedValZ = Math.abs(valZ - lastZ) / diffTime * 10000;

            // The threshold is a fifth of the peak from before this sample, never below 50.
            // Example: a peak of 0 gives 0, raised to 50, so a speed of 100 passes if the Z rate
            // is under about 33.3; the peak becomes 100, and the threshold stays 50 until the peak
            // passes 250. The 3000 cap limits it to 600.
            float minValue = peakAcceleration / 5;
            if (speed > peakAcceleration)
            {
                peakAcceleration = (speed > 3000) ? 3000 : speed;
            }
            if (50 > minValue) minValue = 50;
            // The X change must also be more than three times the Z change, so motion mainly along
            // Z is not counted.
            boolean shakeDetected = (speed > minValue && speed > speedValZ * 3);
            boolean direction = (deltaX < 0) ? true : false;
            // Only the first swing or a reversal is counted, so repeated pushes in the same
            // direction add nothing.
            if (shakeDetected == true && (shakeCount == 0 || lastDirectionNegative != direction))
            {
                shakeCount++;
                lastDirectionNegative = direction;

                // If the third swing comes within 2 seconds of the last event, the count keeps
                // growing, and the first counted swing after the 2 seconds fires, provided no 500
                // ms gap resets it.
                if (shakeCount >= 3 && curTime - lastShakeTime > 2000) {
                    lastShakeTime = curTime;
                    shakeCount = 0;
                    if (AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Shake Event!!");
                    // shake 이벤트 전달
                    EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_SHAKE, null);
                }
                lastDetectTime = curTime;
            }
            // The sample baseline updates on every processed reading, whether it was counted or
            // not.
            lastSampleTime = curTime;
            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void start(Context ctx) {
        // Registering only while sensor is null keeps repeated start calls from adding a second
        // registration; stop clears it so start can register again.
        if (sensor == null) {
            if (AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "PetSensor Started");
            SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop(Context ctx) {
        if (sensor != null) {
            SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            sm.unregisterListener(this);
            sensor = null;
            if (AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "PetSensor Stopped");
        }
    }
}
