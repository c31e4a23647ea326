package host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's media store, which belongs to the host: getBitmap decodes the image
 * that the content resolver opens for the picked Uri (Robolectric's own answers a blank bitmap).
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowPickedImages {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream input = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}
