/*
 * Stand-in for the face-detection SDK (a model that no reachable registry serves): an image handed
 * to the detector. The stand-in detector cannot see, so it keeps no pixels.
 */
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {

    private FirebaseVisionImage() {
    }

    public static FirebaseVisionImage fromByteBuffer(ByteBuffer byteBuffer, FirebaseVisionImageMetadata metadata) {
        return new FirebaseVisionImage();
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage();
    }
}
