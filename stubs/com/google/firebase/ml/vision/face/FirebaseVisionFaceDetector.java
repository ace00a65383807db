/*
 * Stand-in for the face-detection SDK (a model that no reachable registry serves). It cannot see:
 * it answers each image, through the Task API, with the faces last put before it by
 * setFacesInFront (none until then), so a run or a test chooses the pose.
 */
package com.google.firebase.ml.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionFaceDetector implements Closeable {
    private static final List<FirebaseVisionFace> facesInFront = new ArrayList<>();

    public static void setFacesInFront(FirebaseVisionFace... faces) {
        synchronized (facesInFront) {
            facesInFront.clear();
            for (FirebaseVisionFace face : faces) {
                facesInFront.add(face);
            }
        }
    }

    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        synchronized (facesInFront) {
            return Tasks.forResult((List<FirebaseVisionFace>) new ArrayList<>(facesInFront));
        }
    }

    @Override
    public void close() throws IOException {
    }
}
