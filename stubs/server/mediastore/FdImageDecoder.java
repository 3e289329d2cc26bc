/*
 * Robolectric's legacy-graphics ImageDecoder shadow, with the one native call it lacks on SDK 35: decoding from a file
 * descriptor (nCreate(FileDescriptor, long, boolean, Source), which ContentResolver.loadThumbnail reaches with the
 * thumbnail file MediaStoreStandIn opens; unshadowed it gives no decoder). It reads the file and decodes its bytes as
 * the shadow decodes a byte array. Tests that open the album register it with @Config(shadows = FdImageDecoder.class).
 */
package mediastore;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FdImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) throws IOException {
        byte[] data = new FileInputStream(fd).readAllBytes();
        return nCreate(data, 0, data.length, preferAnimation, source);
    }
}
