/*
 * Stand-in for ML Kit face detection (see stubs/com/google/mlkit/vision/face), which can't be had
 * here: no face is found in any bitmap.
 */
package com.bravazo.sharedlibrary;

import android.graphics.Bitmap;

import com.google.mlkit.vision.face.Face;

public class FaceUtils {

    /**
     * The most prominent face in the bitmap, or null when there is none.
     */
    public static Face extractFace(Bitmap bitmap) {
        return null;
    }
}
