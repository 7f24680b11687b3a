package com.lanratro.selfies.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class BitmapUtil {
    
    /** The suffix for JPEG file names */
    private static final String PHOTO_JPG_SUFFIX = ".jpg";
    
    /** Prefix for generated photo file names */
    private static final String PHOTO_PREFIX = "selfie_";
    
    /** Name of the directory photos are stored in */
    private static final String PHOTO_DIRECTORY_NAME = "Selfies";
    
    /** JPEG compression quality */
    private static final int PHOTO_QUALITY = 90;

    /** App tag for debugging */
    private static final String TAG = "Selfies";

    /** Names already given out, so two photos within one second get two names */
    private static final Set<String> sGivenNames = new HashSet<String>();
    

    /**
     * Creates the Selfies subdirectory of mediaStorage if needed. A failed mkdirs is only logged
     * and the File is still returned, so this never returns null.
     */
    public static File getMediaStorageDirectory(File mediaStorage) {
 
        // Create the storage directory if it does not exist
        File mediaStorageDir = new File(mediaStorage, PHOTO_DIRECTORY_NAME );
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.e(TAG, "Directory not created");
            }
        }
        return mediaStorageDir;
    }
    
    public static String generateUniqueJpgFilename(String fileNameTemplate) {
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The template sits between the prefix and the time stamp: template "a_" gives selfie_a_
        // followed by the time stamp and .jpg.
        String mediaFileName = PHOTO_PREFIX+fileNameTemplate + timeStamp + PHOTO_JPG_SUFFIX;
        // A name given before gets a counter after the time stamp: selfie_<time stamp>_1.jpg.
        for (int i = 1; !sGivenNames.add(mediaFileName); i++) {
            mediaFileName = PHOTO_PREFIX+fileNameTemplate + timeStamp + "_" + i + PHOTO_JPG_SUFFIX;
        }

        return mediaFileName;
    }
    
    public static File createJpgFile(File mediaStorage, String suggestedName) {
        
        String mediaFileName = suggestedName;
        // The check is case-sensitive, so "a.JPG" becomes "a.JPG.jpg".
        if (mediaFileName.endsWith(PHOTO_JPG_SUFFIX)==false) {
            mediaFileName += PHOTO_JPG_SUFFIX;
        }
        
        File mediaStorageDir = getMediaStorageDirectory(mediaStorage);
        
        if(mediaStorageDir == null) {
            return null;
        }

        return new File(mediaStorageDir.getPath(), mediaFileName);
        
    }
    
    public static File saveBitmapAsJpg(Bitmap bitmap, File mediaStorage, String mediaFileName) throws IOException {
        
         File pictureFile = createJpgFile(mediaStorage, mediaFileName); 
        
        if (pictureFile == null){
       
            throw new IOException("Failed to save Bitmap to file");
            
        } else {
        
            // Throws FileNotFoundException, an IOException, if the file can't be opened. An
            // existing file of that name is truncated.
            OutputStream os = new FileOutputStream(pictureFile);

            try {
                // Quality 90 on the JPEG scale of 0 to 100.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, PHOTO_QUALITY, os)) {
                    throw new IOException("Failed to save Bitmap to file");
                }
            } finally {
                if (os!=null) {
                    os.close();
                }
            }
        
            Log.d(TAG,"Saved bitmap to file: " + pictureFile.getAbsolutePath());
            
            return pictureFile;
        }
        
    }
    
}
