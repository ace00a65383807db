/*
 * Checks how FacePoseLandmarkPosition turns a detected face built by GameTest.face into pose
 * flags, and how DetectFaceViewProcessor matches those flags against the emojis from GamePlayData.
 * Thresholds are pinned by values on each side of the limit. The last test checks the colour shown
 * for face-lock progress and what happens when progress is set past 100.
 */
package com.renledor.facedance2;

import com.renledor.facedance2.facedance.data.GamePlayData;
import com.renledor.facedance2.facedance.model.FaceEmoji;
import com.renledor.facedance2.facedance.presenter.DetectFaceViewProcessor;
import com.renledor.facedance2.facedetection.FacePoseLandmarkPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.renledor.facedance2.GameTest.face;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules by which a face's pose is read and matched against the emojis' poses. */
@RunWith(RobolectricTestRunner.class)
public class PoseRulesTest {
    /**
     * A fresh processor and emoji list for each test, so progress set in one test does not carry
     * into another.
     */
    private final DetectFaceViewProcessor processor = new DetectFaceViewProcessor();
    private final List<FaceEmoji> emojis = GamePlayData.loadEmojiData();

    @Test
    public void headTurnsPastThirtySixDegreesAndMouthMovesAreRead() {
        // The head counts as turned only past 36 degrees either way; 36 itself reads as looking
        // ahead.
        assertTrue(pose(face(-37, 1, 1, 0, 0, false)).isFaceRightSide());
        assertTrue(pose(face(37, 1, 1, 0, 0, false)).isFaceLeftSide());
        FacePoseLandmarkPosition ahead = pose(face(36, 1, 1, 0, 0, false));
        assertFalse(ahead.isFaceLeftSide() || ahead.isFaceRightSide());

        // The mouth limits are not symmetric: -13 already reads as right, while left needs 15 and
        // 14 stays centred.
        assertTrue(pose(face(0, 1, 1, 0, -13, false)).isMouthRightSide());
        assertTrue(pose(face(0, 1, 1, 0, 15, false)).isMouthLeftSide());
        FacePoseLandmarkPosition centred = pose(face(0, 1, 1, 0, 14, false));
        assertFalse(centred.isMouthLeftSide() || centred.isMouthRightSide());

        assertTrue(pose(face(0, 1, 1, 0, 0, true)).isMouthOpen());
        assertFalse(pose(face(0, 1, 1, 0, 0, false)).isMouthOpen());
        // A probability of 0.5 counts as open or smiling and 0.49 does not, so the 0.5 limit is
        // inclusive.
        FacePoseLandmarkPosition halfOpen = pose(face(0, 0.5f, 0.49f, 0.5f, 0, false));
        assertTrue(halfOpen.isLeftEyeOpen() && halfOpen.isSmiling());
        assertFalse(halfOpen.isRightEyeOpen());
    }

    @Test
    public void anEmojiMatchesOnlyAFaceWithEveryPartOfItsPose() {
        // This emoji needs both a closed eye and an open mouth; a face missing either part does
        // not match.
        FaceEmoji closedLeftEye = emojis.get(0);
        assertTrue(processor.matchFace(pose(face(0, 0, 1, 0, 0, true)), closedLeftEye));
        assertFalse(processor.matchFace(pose(face(0, 1, 1, 0, 0, true)), closedLeftEye));
        assertFalse(processor.matchFace(pose(face(0, 0, 1, 0, 0, false)), closedLeftEye));

        FaceEmoji smile = emojis.get(9);
        // The smile matches with the head turned and mouth open, so parts its pose leaves out are
        // not checked.
        assertTrue(processor.matchFace(pose(face(40, 1, 1, 0.9f, 0, true)), smile));
        assertFalse(processor.matchFace(pose(face(0, 1, 1, 0.1f, 0, false)), smile));
        // isSamePose compares the read flags, not raw values: 0.9 and 0.8 both read as smiling,
        // while a head turn of -40 changes the pose.
        assertTrue(pose(face(0, 1, 1, 0.9f, 0, false)).isSamePose(pose(face(0, 1, 1, 0.8f, 0, false))));
        assertFalse(pose(face(0, 1, 1, 0.9f, 0, false)).isSamePose(pose(face(-40, 1, 1, 0.9f, 0, false))));
    }

    @Test
    public void faceLockColourFollowsProgressWithinZeroToOneHundred() {
        // Progress 20 is red, 25 yellow and 70 already green.
        processor.setProgressFace(20);
        assertEquals("#FF0000", processor.getFaceStatusColor());
        processor.setProgressFace(25);
        assertEquals("#f1c40f", processor.getFaceStatusColor());
        processor.setProgressFace(70);
        assertEquals("#2ecc71", processor.getFaceStatusColor());
        // A value over 100 is not taken, so progress stays at the earlier 70.
        processor.setProgressFace(105);
        assertEquals(70, processor.getProgressFace());
    }

    private static FacePoseLandmarkPosition pose(com.google.firebase.ml.vision.face.FirebaseVisionFace face) {
        FacePoseLandmarkPosition position = new FacePoseLandmarkPosition();
        // Reads every flag of the face into the new position before it is returned.
        position.detectAllFaceLandMark(face);
        return position;
    }
}
