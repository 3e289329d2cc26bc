package com.qualavik.mylittlepet.m;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

/**
 * Robolectric creates this in place of the manifest's MyPetApplication (it looks for "Test" + the class name).
 * It prepares what the JVM lacks before the real onCreate: SoLoader's native-library folder (Fresco) and the Facebook
 * SDK, which a device starts from its content provider (Robolectric installs no providers); after the real onCreate,
 * Fresco again with its Java memory and code (its native libraries are built for Android only); the app's own
 * process in the running-process list, where a device always lists it; and, as in a new process, an empty
 * EventDispatcher (the app's singletons outlive a test under Robolectric). The game-server stand-in of the running
 * test is named by the property that core.AppUtils reads once per class loader, so it is read again here.
 */
public class TestMyPetApplication extends MyPetApplication {
    @Override
    public void onCreate() {
        // a new process: no event observers left by an earlier test's application, screens or services
        app.command.EventDispatcher.free();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(getPackageName(),
                android.os.Process.myPid(), null);
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(process));
        com.qualavik.mylittlepet.core.AppUtils.SERVER_DOMAIN = System.getProperty("mylittlepet.server",
                com.qualavik.mylittlepet.core.AppUtils.SERVER_DOMAIN);
        // Robolectric's native graphics looks its java.nio and FileDescriptor classes up once, through a JNIEnv kept in
        // one global: two threads at once (the album's thumbnail decoders) may use each other's JNIEnv there, fail
        // ("Class not found") and abort the JVM. The main thread makes that lookup first.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        SoLoader.setInTestMode();
        FacebookSdk.sdkInitialize(this);
        super.onCreate();
        // Fresco's defaults are native memory chunks and transcoder (libraries built for Android only): here they fail with
        // UnsatisfiedLinkError on a pipeline thread, and no image ever comes. A later initialize replaces the app's.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
    }
}
