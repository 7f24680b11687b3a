/*
 * Wraps the android.hardware.Camera API with static helpers for finding and opening cameras,
 * cycling flash modes and picking a picture size. The default camera is a front-facing one when
 * present and id 0 otherwise, and stepping through ids wraps back to 0 after the last camera. A
 * camera counts as having flash modes only when it supports all three of off, auto and on, and it
 * then cycles through that fixed list rather than its own. The picture size for each camera id is
 * worked out once from an app resource list and cached in preferences under a per-camera key.
 */
package com.lanratro.selfies.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

import com.lanratro.selfies.R;
import com.lanratro.selfies.camera.Size;

import java.util.Arrays;
import java.util.List;

public class CameraUtil {
    
    public static final String TAG = "Selfies";
    
    private static final String PICTURE_SIZE_KEY = "pref_cam_picture_size_v2";

    /**
     * Fixed flash cycle order of off, auto, on. It is returned in place of the camera's own list,
     * so a camera with extra modes still cycles through just these three.
     */
    private static final List<String> appSupportedFlashModes = Arrays.asList(new String[] {
        Camera.Parameters.FLASH_MODE_OFF,
        Camera.Parameters.FLASH_MODE_AUTO, 
        Camera.Parameters.FLASH_MODE_ON});
    
    
    /**
     * Only queries the package manager's declared features; no camera is opened.
     */
    public static boolean cameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Safe method for getting a camera instance.
     * 
     * @return
     * @throws CameraUnavailable
     */
    public static Camera getCameraInstance() throws CameraUnavailable {
        // Opens the front-facing camera when there is one, else id 0.
        return getCameraInstance(getDefaultCameraId());
    }

    public static Camera getCameraInstance(int cameraId) throws CameraUnavailable {
        Camera c = null;
        try {
            // Camera.open throws a RuntimeException when the camera cannot be connected. Any
            // exception is wrapped, keeping its cause, so callers handle one checked type.
            c = Camera.open(cameraId);
        } catch (Exception e){
            // Camera is not available (in use or does not exist)
            throw new CameraUnavailable(e);
        }
        return c;
    }

    public static boolean isValidCameraId(int cameraId) {
        // Valid ids run from 0 to getNumberOfCameras() - 1. With two cameras only 0 and 1 pass,
        // and with none every id fails.
        return ((cameraId >= 0) && (cameraId <= (Camera.getNumberOfCameras()-1)));
    }

    public static boolean haveMultipleCameras() {
        return (Camera.getNumberOfCameras() > 1);
    }

    /**
     * Camera.getCameraInfo throws a RuntimeException for an invalid id, so the id is expected to
     * be valid.
     */
    public static Camera.CameraInfo getCameraInfo(int cameraId) throws RuntimeException {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        return cameraInfo;
    }

    public static int getDefaultCameraId() {
        int defaultCameraId = getFrontFacingCameraId();
        // If the front camera is not available, use the regular camera.
        if (defaultCameraId == -1) {
            // 0 is returned without checking that any camera exists.
            defaultCameraId = 0;
        }
        return defaultCameraId;
    }

    public static int getNextCameraId(int priorCameraId) {
        // Wraps around: with three cameras, 2 becomes 3, which fails isValidCameraId, so the
        // result is 0. An input of -1 also gives 0.
        int nextCameraId = priorCameraId + 1;
        if (!isValidCameraId(nextCameraId)) {
            nextCameraId = 0;
        }
        return nextCameraId;
    }
    
    public static boolean isFrontFacing(int cameraId) {
        Camera.CameraInfo cameraInfo = getCameraInfo(cameraId);
        return (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Returns the ID of a front facing camera, searching from the last camera down,
     * or -1 if there is none.
     */
    public static int getFrontFacingCameraId() {
        int frontFacingCameraId = -1;
        int nCameras = Camera.getNumberOfCameras();
        // Because the scan runs downward, the highest-numbered front camera wins: with 0 back, 1
        // front and 2 front, the result is 2.
        for(int index = nCameras-1; index > -1; index--) {
            boolean found = isFrontFacing(index);
            if (found) {
                frontFacingCameraId = index;
                break;
            }
        }
        return frontFacingCameraId;
    }
    

    /**
     * Returns the orientation of the camera image.
     * 
     * @param cameraId
     * @return
     */
    public static int getCameraOrientation(int cameraId) {
        Camera.CameraInfo cameraInfo = getCameraInfo(cameraId);
        return cameraInfo.orientation;
    }

    /**
     * Return whether the camera supports flash modes
     * 
     * @param camera
     * @return
     */
    public static boolean hasFlashModes(Camera camera) {
        List<String> supportedFlashModes = getSupportedFlashModes(camera);

        // True only when the camera supports all three app flash modes; a null camera gives false.
        return (supportedFlashModes != null);
    }

    public static void setFlashMode(Camera camera, String mode) {
        // A null camera or mode is ignored. toggleFlashMode depends on this, because
        // getNextFlashMode returns null when flash modes are unsupported.
        if (camera != null && mode != null) {
            Camera.Parameters params = camera.getParameters();
            Log.d(TAG,"Switching Flash mode to "+mode+" from "+ params.getFlashMode());
            params.setFlashMode(mode);
            // Changes to the Parameters object take effect only when passed back through
            // setParameters.
            camera.setParameters(params);
        }
    }

    public static void toggleFlashMode(Camera camera) {
        String flashMode = getNextFlashMode(camera);
        setFlashMode(camera, flashMode);
    }

    private static String getNextFlashMode(Camera camera) {
        List<String> supportedFlashModes = getSupportedFlashModes(camera);
        String nextFlashMode = null;
        if (supportedFlashModes != null) {
            // indexOf gives -1 when the current mode is not in the list, for example torch, and -1
            // + 1 selects index 0, off. From on, which is index 2 and the last entry, the cycle
            // wraps to off.
            int currentFlashModeIndex = supportedFlashModes.indexOf(getFlashMode(camera));
            if (currentFlashModeIndex == supportedFlashModes.size()-1) {
                nextFlashMode = supportedFlashModes.get(0);
            } else {
                nextFlashMode = supportedFlashModes.get(currentFlashModeIndex+1);
            }
        }
        return nextFlashMode;
    }

    public static List<String> getSupportedFlashModes(Camera camera){
        if (camera != null ) {
            Camera.Parameters params = camera.getParameters();
            List<String> cameraFlashModes = params.getSupportedFlashModes();
            if (cameraFlashModes==null) {
                return null;
            }            
            // A camera lacking any one of off, auto and on is treated as having no flash modes.
            if (!cameraFlashModes.containsAll(appSupportedFlashModes)) {
                return null;
            } else {
                return appSupportedFlashModes;
            }
        }
        return null;
    }

    public static String getFlashMode(Camera camera ) {
        if (!hasFlashModes(camera)) {
            return null;
        } else {
            Camera.Parameters params = camera.getParameters();
            return params.getFlashMode();
        }
    }

    public static double getPreviewScaleFactor(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        Camera.Size previewSize = params.getPreviewSize();
        return (double)previewSize.width/previewSize.height;
    }
    
    public static Size getOptimalPictureSize(Context context, int cameraId, List<Camera.Size> supported) {
        String key = getCameraPreferenceKey(PICTURE_SIZE_KEY, cameraId);
        // A cached size for this camera id is used as is, without being checked against the
        // supported list passed in.
        String storedPictureSize = PreferenceUtil.getString(context,key,null);
        Size optimalPictureSize;
        if (storedPictureSize != null){
            optimalPictureSize = new Size(storedPictureSize);
        } else {
            // Get list of Supported Picture Sizes
            List<String> appSupported = Arrays.asList(context.getResources().getStringArray(R.array.camera_picturesizes));
            optimalPictureSize = calculateOptimalPictureSize(supported,appSupported);
            // Only a found size is cached, so when nothing matches, the search runs again on every
            // call.
            if (optimalPictureSize != null) {
                // Cache in shared prefs
                PreferenceUtil.setString(context, key, optimalPictureSize.toString());
            }   
        }
        return optimalPictureSize;        
    }
    
    /**
     * Returns the first size in appSupportedSizes that the camera also supports,
     * or null if there is none.
     * 
     * @param cameraSupportedSizes
     * @param appSupportedSizes
     * @return
     */
    public static Size calculateOptimalPictureSize(List<Camera.Size> cameraSupportedSizes, List<String> appSupportedSizes) {
        Size bestSupportedSize = null;
         // The outer loop over app sizes makes the resource order the priority. With app sizes A
         // then B and a camera supporting both, A is chosen even if the camera lists B first.
         for (String sizeString : appSupportedSizes) {
            Size candidateSize = new Size(sizeString);
            boolean found = false;
            for (Camera.Size size : cameraSupportedSizes) {
                found = candidateSize.sameAs(size);
                if (found) {
                    bestSupportedSize = candidateSize;
                    break;
                }
            }
            // The inner break only leaves the camera loop, and this flag stops the outer loop as
            // well.
            if (found) {
                break;
            }
        }
        if (bestSupportedSize == null) {
            Log.d(TAG,"calculateOptimalPictureSize - Optimal Picture size not found");
        }
        return bestSupportedSize;
    }
    
    private static String getCameraPreferenceKey(String baseKey, int cameraId) {
        StringBuilder uniqueKey = new StringBuilder(baseKey);
        // With camera 0 this gives pref_cam_picture_size_v2_0, so each camera caches its own size.
        uniqueKey.append('_').append(cameraId);            
        return uniqueKey.toString();
    }
    
    /**
     * Checked exception that keeps the original failure as its cause, so callers must handle an
     * unavailable camera explicitly.
     */
    public static class CameraUnavailable extends Exception {
        
        public CameraUnavailable(Throwable throwable) {
            super(throwable);
        }
    }
}
