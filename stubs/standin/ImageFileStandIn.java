package standin;

import android.graphics.ImageDecoder;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's image decoding of file:// URIs under Robolectric (named in
 * src/test/resources/robolectric.properties): on SDK 35 ImageView.setImageURI(file://...), as the
 * upload overlay shows its photo, gets a null decoder from Robolectric; this decodes the file's
 * bytes instead.
 */
@Implements(className = "android.graphics.ImageDecoder$ContentResolverSource", minSdk = 34, isInAndroidSdk = false)
public class ImageFileStandIn {
    @RealObject
    private Object mSource;

    @Implementation
    protected ImageDecoder createImageDecoder(boolean preferAnimation) throws Exception {
        Field uri = mSource.getClass().getDeclaredField("mUri");
        uri.setAccessible(true);
        byte[] bytes = Files.readAllBytes(new File(((Uri) uri.get(mSource)).getPath()).toPath());
        Method create = ImageDecoder.Source.class.getDeclaredMethod("createImageDecoder", boolean.class);
        create.setAccessible(true);
        return (ImageDecoder) create.invoke(ImageDecoder.createSource(bytes), preferAnimation);
    }
}
