// Stand-in for the camera device under Robolectric (named in src/test/resources/robolectric.properties): extends
// Robolectric's ShadowCamera with a back camera (id 0, orientation 90) and a front camera (id 1, orientation 270)
// present without test set-up, parameters with flash modes off/auto/on (starting "off") and focus mode "auto" with
// one focus and one metering area, a display orientation that leaves the camera's own orientation alone, and the
// four-argument takePicture, which posts a JPEG it encodes (a picture-size bitmap) to the main looper.
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * A plain two-camera device for Robolectric.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    public static final int BACK_CAMERA_ID = 0;
    public static final int FRONT_CAMERA_ID = 1;
    private static final int JPEG_QUALITY = 90;

    @RealObject
    private Camera mRealCamera;
    private int mCameraId;
    private int mDisplayOrientation;

    /** Opens a camera with fresh settings, as a device does on each open. */
    @Implementation
    protected static Camera open(int cameraId) {
        addCameras();
        if (cameraId < 0 || cameraId >= ShadowCamera.getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        CameraStandIn standIn = Shadow.extract(camera);
        standIn.mCameraId = cameraId;
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("flash-mode-values", "off,auto,on");
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        parameters.set("focus-mode-values", Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFocusAreas(null);
        parameters.setMeteringAreas(null);
        parameters.set("max-num-focus-areas", 1);
        parameters.set("max-num-metering-areas", 1);
        camera.setParameters(parameters);
        return camera;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        addCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        addCameras();
        if (cameraId < 0 || cameraId >= ShadowCamera.getNumberOfCameras()) {
            throw new RuntimeException("Unknown camera ID");
        }
        ShadowCamera.getCameraInfo(cameraId, cameraInfo);
    }

    /** Rotates the preview only; the camera's mounting orientation stays as it is. */
    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        mDisplayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    /**
     * Takes a picture: the shutter callback at once, then on the main looper the preview stops and the callbacks
     * get their data (raw and postview none, jpeg a JPEG of the picture size).
     */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        Camera.Size size = mRealCamera.getParameters().getPictureSize();
        final byte[] jpegData = encodePicture(size.width, size.height, mCameraId == FRONT_CAMERA_ID);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stopPreview();
                if (raw != null) {
                    raw.onPictureTaken(null, mRealCamera);
                }
                if (postview != null) {
                    postview.onPictureTaken(null, mRealCamera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(jpegData, mRealCamera);
                }
            }
        });
    }

    /** Adds the two cameras unless cameras are already known (e.g. added by a test). */
    private static void addCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            addCameraInfo(BACK_CAMERA_ID, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
            addCameraInfo(FRONT_CAMERA_ID, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        }
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** A plain picture (a sky-and-ground scene, warmer for the front camera) encoded as JPEG. */
    private static byte[] encodePicture(int width, int height, boolean front) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(front ? Color.rgb(230, 180, 150) : Color.rgb(120, 170, 230));
        Paint paint = new Paint();
        paint.setColor(front ? Color.rgb(120, 70, 50) : Color.rgb(60, 120, 60));
        canvas.drawRect(0, height * 2 / 3f, width, height, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
