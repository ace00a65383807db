/*
 * Joins a Twilio Video room on behalf of a native plugin and moves video between the two.
 * prepareLocalVideoTrack must run first: it stores the activity, builds a capturer fed by camera
 * frames and creates the local tracks that connect then publishes. Room and participant listeners
 * attach one shared remote renderer to incoming video tracks, and its frames reach the native side
 * through TwilioWriteFrame. Every connection state change is pushed to native code through
 * set_isConnectedToRoom, and disconnect releases the tracks so a new session must be prepared
 * again.
 */
package com.renledor.camera;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.twilio.video.AudioTrack;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Participant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoTrack;

import java.util.Collections;

public class TwilioController implements MyVideoRenderer.Listener {
    private static final String TAG = "JavaTwilioController";

    static {
        // Loading in the static initializer guarantees the library is present before any native
        // static method of this class is called.
        System.loadLibrary("FaceCoreUnityPlugin");
    }

    private boolean _isConnectedToRoom = false;
    public boolean isConnectedToRoom() {
        return _isConnectedToRoom;
    }
    /**
     * Reports every assignment to the native side, even when the value is unchanged, so native
     * code may see several false reports in a row.
     */
    void set_isConnectedToRoom(boolean val) {
        _isConnectedToRoom = val;
        TwilioRoomConnectionStatusChanged(_isConnectedToRoom);
    }

    public native static void TwilioRoomConnectionStatusChanged(boolean connected);
    public native static void TwilioTryingToConnectToRoom();

    private MyVideoCapturer myCapturer;
    private LocalVideoTrack localVideoTrack;
    private LocalAudioTrack localAudioTrack;
    private MyVideoRenderer _myLocalRenderer;
    private MyVideoRenderer _myRemoteRenderer;
    private LocalParticipant localParticipant;
    private Room room;

    public TwilioController(){
        Log.d(TAG, "init");
    }

    private UnityMainActivity mainActivityReference;
    /**
     * Returns true only when the video track was created and, if voice is enabled, the audio track
     * too; on audio failure it returns false early but keeps the new video track. Calling it again
     * replaces the tracks and capturer of any earlier session.
     */
    public boolean prepareLocalVideoTrack(UnityMainActivity mainActivityReference, boolean enableVoice) {
        boolean video_track_add_success = false;

        Log.d(TAG, "Prepare Local Video Track with Camera Resolution (" + mainActivityReference.camera_frame_width + ", " + mainActivityReference.camera_frame_height + ")");

        this.mainActivityReference = mainActivityReference;
        set_isConnectedToRoom(false);

        // Tracks from an earlier session are released before new ones replace them.
        if (localVideoTrack != null) {
            // Not set to null here because the assignment just below replaces it either way.
            localVideoTrack.release();
        }
        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }
        // Each call builds a new capturer, which registers itself with the activity as the
        // receiver of grabbed camera frames.
        myCapturer = new MyVideoCapturer(mainActivityReference);
        localVideoTrack = LocalVideoTrack.create(mainActivityReference,
                true,
                myCapturer);
        if (localVideoTrack == null) {
            Log.e(TAG, "Failed to add Video Track");
        }
        else {
            Log.d(TAG, "Video Tracks Created 2");
            if (enableVoice == true) {
                Log.d(TAG, "Voice Enabled");

                // Audio
                localAudioTrack = LocalAudioTrack.create(mainActivityReference,
                        true);
                Log.d(TAG, "Audio Tracks Created 0");

                if (localAudioTrack == null) {
                    Log.e(TAG, "Failed to add Audio Track");
                    return video_track_add_success;
                }
                else {
                    Log.d(TAG, "Audio Tracks Created");
                }
            }

            // Runs whether or not voice is enabled: a wired headset turns the speakerphone off,
            // otherwise output goes to the speakerphone.
            AudioManager audioManager = (AudioManager)mainActivityReference.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isWiredHeadsetOn() == true) {
                Log.d(TAG, "Headset Connected");
                audioManager.setSpeakerphoneOn(false);
            }
            else {
                Log.d(TAG, "Headset Not Connected");
                audioManager.setSpeakerphoneOn(true);
            }

            video_track_add_success = true;
            Log.d(TAG, "Local Video Track Setup Succeeded");
        }

        return video_track_add_success;
    }

    /**
     * Needs prepareLocalVideoTrack first, since the activity reference comes from there; null
     * tracks are simply not published. The result arrives later through roomListener.
     */
    public void connect(String roomName, String accessToken) {
        TwilioTryingToConnectToRoom();

        ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(accessToken)
                .roomName(roomName);

        /*
         * Add local video track to connect options to share with participants.
         */
        if (localVideoTrack != null) {
            connectOptionsBuilder
                    .videoTracks(Collections.singletonList(localVideoTrack));
        }
        if (localAudioTrack != null) {
            connectOptionsBuilder
                    .audioTracks(Collections.singletonList(localAudioTrack));
        }

        // The room is kept from the start of the attempt so disconnect has something to act on
        // before onConnected fires.
        room = Video.connect(mainActivityReference, connectOptionsBuilder.build(), roomListener());
    }

    /**
     * Reports false only when a room exists. onDisconnected reports false again once the SDK
     * confirms. The tracks are released; prepareLocalVideoTrack builds new ones for a new session.
     */
    public void disconnect() {
        Log.d(TAG, "Disconnect from Room");
        if (room != null) {
            room.disconnect();
            set_isConnectedToRoom(false);
        }
        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }
        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }
    }

    /**
     * Does nothing when voice was not enabled or the track was already released.
     */
    public void setVoiceEnabled(boolean enabled) {
        if (localAudioTrack != null) {
            localAudioTrack.enable(enabled);
        }
    }

    public void sendFrame()
    {
        // Arms the capturer's one-shot gate, so the next grabbed camera frame is sent; throws if
        // prepareLocalVideoTrack has not run.
        myCapturer.should_send_frame = true;
    }

    public void sendRenderedFrame(byte[] frame_buffer, int frame_width, int frame_height, long timestamp)
    {
        // Bypasses the gate and sends unrotated, so every call pushes a frame as long as capture
        // has started.
        myCapturer.sendCustomFrame(frame_buffer, frame_width, frame_height, timestamp);
    }

    public MyVideoRenderer getLocalRenderer()
    {
        // Lazily created once; unlike the remote renderer, no frame listener is assigned here.
        if (_myLocalRenderer == null) {
            _myLocalRenderer = new MyVideoRenderer();
        }
        return _myLocalRenderer;
    }

    public MyVideoRenderer getRemoteRenderer()
    {
        Log.d(TAG, "Get Remote Renderer");
        if (_myRemoteRenderer == null) {
            _myRemoteRenderer = new MyVideoRenderer();
            // Routes decoded remote frames to onNewFrame and so to native code; reusing this one
            // instance lets removeRenderer find the same object that addRenderer attached.
            _myRemoteRenderer.listener = this;
        }
        return _myRemoteRenderer;
    }

    public native static void TwilioWriteFrame(byte[] frame_buffer,
                                               int frame_width,
                                               int frame_height,
                                               int rotaionDegree);
    @Override
    public void onNewFrame(byte[] imgData, int width, int height, int rotationDegree) {
        // Runs on the main looper thread, from the runnable the renderer posts for each frame.
        TwilioWriteFrame(imgData, width, height, rotationDegree);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "Clean Up Before Destroyed by Garbage Collector");
        // disconnect already releases and nulls both tracks, so the checks below find null after
        // it returns.
        disconnect();
        if (localVideoTrack != null) {
            localVideoTrack.release();
        }
        if (localAudioTrack != null) {
            localAudioTrack.release();
        }
        localVideoTrack = null;
        localAudioTrack = null;
    }

    private String participantIdentity;
    private void addParticipant(Participant participant) {
        // Only the most recently added participant is tracked; removeParticipant ignores everyone
        // else.
        participantIdentity = participant.getIdentity();

        /*
         * Add participant renderer
         */
        if (participant.getVideoTracks().size() > 0) {
            // Only the first video track present at this moment is attached; tracks published
            // later arrive through onVideoTrackAdded.
            addParticipantVideo(participant.getVideoTracks().get(0));
        }

        /*
         * Start listening for participant events
         */
        participant.setListener(participantListener());
    }

    /*
     * Set primary participant video
     */
    private void addParticipantVideo(VideoTrack videoTrack) {
        videoTrack.addRenderer(getRemoteRenderer());
    }

    private void removeParticipant(Participant participant) {
        Log.d(TAG,"Participant " + participant.getIdentity() + " left.");
        // Example: A joins, then B joins, so the stored identity is B; when A leaves, its video
        // stays attached because the identities differ.
        if (!participant.getIdentity().equals(participantIdentity)) {
            return;
        }

        if (participant.getVideoTracks().size() > 0) {
            removeParticipantVideo(participant.getVideoTracks().get(0));
        }
    }

    /*
     * Remove remote participant renderer
     */
    private void removeParticipantVideo(VideoTrack videoTrack) {
        // Passing the same cached instance matters: a new renderer would not match the one that
        // was added.
        videoTrack.removeRenderer(getRemoteRenderer());
    }

    /*
     * Room events listener
     */
    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                localParticipant = room.getLocalParticipant();
                Log.d(TAG, "Connected to " + room.getName());

                // Reported before participants are added, so native code learns of the connection
                // even when the room is empty.
                set_isConnectedToRoom(true);

                // Only the first participant already in the room is added
                for (Participant participant: room.getParticipants()) {
                    addParticipant(participant);
                    break;
                }
            }

            // The native side is told the attempt failed by the same not-connected report as a
            // disconnect.
            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                Log.d(TAG, "Failed to connect: " + e.getExplanation());
                set_isConnectedToRoom(false);
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                // When disconnect started this, the native side receives a second false report
                // here.
                localParticipant = null;
                Log.d(TAG, "Disconnected from " + room.getName());
                set_isConnectedToRoom(false);
            }

            @Override
            public void onParticipantConnected(Room room, Participant participant) {
                Log.d(TAG, "Participant " + participant.getIdentity() + " Connected");
                // Overwrites the tracked identity, so only this newest participant's departure
                // will detach video.
                addParticipant(participant);

            }

            @Override
            public void onParticipantDisconnected(Room room, Participant participant) {
                Log.d(TAG, "Participant " + participant.getIdentity() + " Disconnected");
                removeParticipant(participant);
            }

            @Override
            public void onRecordingStarted(Room room) {
                /*
                 * Indicates when media shared to a Room is being recorded.
                 */
                Log.d(TAG, "onRecordingStarted");
            }

            @Override
            public void onRecordingStopped(Room room) {
                /*
                 * Indicates when media shared to a Room is no longer being recorded.
                 */
                Log.d(TAG, "onRecordingStopped");
            }
        };
    }

    /**
     * A new listener per participant; only the video callbacks act, the others just log.
     */
    private Participant.Listener participantListener() {
        return new Participant.Listener() {
            @Override
            public void onAudioTrackAdded(Participant participant,
                                          AudioTrack audioTrack) {
                Log.d(TAG, "onAudioTrackAdded");
            }

            @Override
            public void onAudioTrackRemoved(Participant participant,
                                            AudioTrack audioTrack) {
                Log.d(TAG, "onAudioTrackRemoved");
            }

            @Override
            public void onVideoTrackAdded(Participant participant,
                                          VideoTrack videoTrack) {
                Log.d(TAG, "onVideoTrackAdded");
                // Every participant with a listener attaches added tracks to the same remote
                // renderer, so several videos can feed one frame stream.
                addParticipantVideo(videoTrack);
            }

            @Override
            public void onVideoTrackRemoved(Participant participant,
                                            VideoTrack videoTrack) {
                Log.d(TAG, "onVideoTrackRemoved");
                // Detaches by track, without checking the tracked identity that removeParticipant
                // compares against.
                removeParticipantVideo(videoTrack);
            }

            @Override
            public void onAudioTrackEnabled(Participant participant,
                                            AudioTrack audioTrack) {
                Log.d(TAG, "onAudioTrackEnabled");
            }

            @Override
            public void onAudioTrackDisabled(Participant participant,
                                             AudioTrack audioTrack) {
                Log.d(TAG, "onAudioTrackDisabled");
            }

            @Override
            public void onVideoTrackEnabled(Participant participant,
                                            VideoTrack videoTrack) {
                Log.d(TAG, "onVideoTrackEnabled");
            }

            @Override
            public void onVideoTrackDisabled(Participant participant,
                                             VideoTrack videoTrack) {
                Log.d(TAG, "onVideoTrackDisabled");
            }
        };
    }

}
