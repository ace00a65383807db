/*
 * Bridges a video room to Unity through native callbacks. prepareLocalVideoTrack must run first:
 * it stores the camera grabber that connect later passes to Video.connect, and it builds the local
 * track from that grabber. connect joins a room whose listener tracks connection state and
 * attaches remote participants, the first one already present and each one who joins later. The
 * first video track of each participant, and any video track added afterwards, draws into one
 * shared remote renderer. That renderer calls back onNewFrame, which forwards every frame to
 * Unity, and each change of connection state is reported through RoomConnectionStatusChanged.
 */
package com.dordalio.visagetrackerunitydemo;

import android.util.Log;

import com.twilio.video.AudioTrack;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Participant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoTrack;

import java.util.Collections;

/**
 * Acts as the remote renderer's listener, so frames decoded for remote participants come back
 * through onNewFrame.
 */
public class TwilioController implements MyVideoRenderer.Listener {
    private static final String TAG = "JavaTwilioController";
    /**
     * Identity of the most recently added participant. Each addParticipant call overwrites it, and
     * removeParticipant acts only on a matching identity.
     */
    private String participantIdentity;

    private MyVideoRenderer _myLocalRenderer;
    private MyVideoRenderer _myRemoteRenderer;

    private boolean _isConnectedToRoom = false;
    public boolean isConnectedToRoom() {return _isConnectedToRoom;}
    /**
     * Notifies Unity on every call, even when the value is unchanged. For example, disconnect
     * followed by onDisconnected reports false twice.
     */
    void set_isConnectedToRoom(boolean trackConnectionStatus) {
        _isConnectedToRoom = trackConnectionStatus;
        RoomConnectionStatusChanged(_isConnectedToRoom);
    }

    /*
     * Native methods for updating Unity responsibly
     * */
    public static native void WriteRemoteFrame(byte[] img, int width, int height, int orientation);
    public static native void RoomConnectionStatusChanged(boolean isConnected);
    /**
     * Tells Unity a connection attempt has begun. The outcome arrives later through
     * RoomConnectionStatusChanged.
     */
    public static native void TryingToConnectToRoom();



    /**
     * Set only by prepareLocalVideoTrack, and connect uses it as the context for Video.connect, so
     * preparation comes before connecting.
     */
    private CameraActivity grabber;
    private MyVideoCapturer myCapturer;


    private LocalParticipant localParticipant;
    private LocalVideoTrack localVideoTrack;
    /*
    * A Room represents communication between a local participant and one or more participants.
    */
    private Room room;

    // Native libraries that must be loaded so that the native callbacks work.
    static {
        // Runs once, when the class is first initialized, so the static native methods above have
        // libraries to bind to.
        System.loadLibrary("VisageVision");
        System.loadLibrary("VisageTrackerUnityPlugin");
    }


    public TwilioController() {
        Log.d(TAG, "init");
    }


    /**
     * Returns true only when LocalVideoTrack.create yields a non-null track, which is created
     * enabled and fed by a capturer wrapping the grabber. It first resets the connected flag,
     * which also tells Unity it is not connected.
     */
    public boolean prepareLocalVideoTrack(CameraActivity cameraGrabber) {
        boolean localTrackAdded = false;
        Log.d(TAG, "Twilio: Prepare Local Video Track with Camera Resolution (" + cameraGrabber.ImageWidth + ", " + cameraGrabber.ImageHeight + ")");
        grabber = cameraGrabber;

        set_isConnectedToRoom(false);

        myCapturer = new MyVideoCapturer(grabber);
        localVideoTrack = LocalVideoTrack.create(grabber, true, myCapturer);
        if (localVideoTrack == null) {
            Log.e(TAG, "Failed to add video track");
        } else {
            localTrackAdded = true;
            Log.d(TAG, "Video track created");
        }

        return localTrackAdded;
    }

    /**
     * The join completes asynchronously through roomListener, while room holds the returned Room
     * at once so that disconnect can use it.
     */
    public void connect(String roomName, String accessToken) {

        TryingToConnectToRoom();

        ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(accessToken)
                .roomName(roomName);
        // Add the local video track to connect to the Room if it's available
        if (localVideoTrack != null) {
            connectOptionsBuilder
                    .videoTracks(Collections.singletonList(localVideoTrack));
        }
        room = Video.connect(grabber, connectOptionsBuilder.build(), roomListener());
    }

    /**
     * Does nothing if connect never ran. Otherwise it reports false at once instead of waiting for
     * onDisconnected.
     */
    public void disconnect() {
        Log.d(TAG, "Disconnect from Room");
        if (room != null) {
            room.disconnect();
            set_isConnectedToRoom(false);
        }
    }


    /**
     * Built lazily and reused afterwards. Unlike the remote renderer, it gets no listener.
     */
    public MyVideoRenderer getLocalRenderer() {
        if (_myLocalRenderer == null) {
            _myLocalRenderer = new MyVideoRenderer();
        }
        return _myLocalRenderer;
    }

    /**
     * Created once with this controller as listener. Returning the same instance keeps
     * removeRenderer matched with the earlier addRenderer.
     */
    public MyVideoRenderer getRemoteRenderer() {
        Log.d(TAG, "Get Remote Renderer");
        if (_myRemoteRenderer == null) {
            _myRemoteRenderer = new MyVideoRenderer();
            _myRemoteRenderer.listener = this;
        }
        return _myRemoteRenderer;
    }

    // Implements onNewFrame() method from MyVideoRenderer.Listener
    @Override
    public void onNewFrame(byte[] bgr, int width, int height, int orientation) {
        // The frame goes to Unity unchanged, with the renderer's dimensions and orientation.
        WriteRemoteFrame(bgr, width, height, orientation);
    }


    /**
     * When the controller is collected, it leaves the room and releases the local track.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "Clean Up Before Destroyed by Garbage Collector");

        disconnect();
        localVideoTrack.release();
        localVideoTrack = null;
    }



    /**
     * Only the first video track present at join time is rendered here. Tracks added later arrive
     * through participantListener.
     */
    private void addParticipant(Participant participant) {
        participantIdentity = participant.getIdentity();
        if (participant.getVideoTracks().size() > 0) {
            addParticipantVideo(participant.getVideoTracks().get(0));
        }
        participant.setListener(participantListener());
    }

    private void addParticipantVideo(VideoTrack videoTrack) {
        videoTrack.addRenderer(getRemoteRenderer());
    }

    private void removeParticipant(Participant participant) {
        Log.d(TAG, "Participant " + participant.getIdentity() + " left.");

        // Someone other than the last-added participant is only logged, and their video stays
        // attached.
        if (!participant.getIdentity().equals(participantIdentity)) {
            return;
        }
        if (participant.getVideoTracks().size() > 0) {
            removeParticipantVideo(participant.getVideoTracks().get(0));
        }
    }

    private void removeParticipantVideo(VideoTrack videoTrack) {
        videoTrack.removeRenderer(getRemoteRenderer());
    }

    /**
     * Every connection outcome, whether success, failure or disconnect, updates the flag, so Unity
     * is told the result of each attempt.
     */
    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                // Kept for the life of the connection and cleared again in onDisconnected.
                localParticipant = room.getLocalParticipant();
                Log.d(TAG, "Connected to " + room.getName());

                set_isConnectedToRoom(true);

                // Only the first participant already in the room is added
                for (Participant participant : room.getParticipants()) {
                    addParticipant(participant);
                    break;
                }
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                // Reports "not connected" to Unity, as a disconnect does, so it stops waiting.
                Log.d(TAG, "Failed to connect: " + e.getExplanation());
                set_isConnectedToRoom(false);
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                // Clears the participant so that no stale reference outlives the room.
                localParticipant = null;
                Log.d(TAG, "Disconnected from " + room.getName());

                set_isConnectedToRoom(false);
            }

            @Override
            public void onParticipantConnected(Room room, Participant participant) {
                // A newcomer becomes the tracked participant, replacing any earlier identity.
                Log.d(TAG, "Participant " + participant.getIdentity() + " Connected");

                addParticipant(participant);
            }

            @Override
            public void onParticipantDisconnected(Room room, Participant participant) {
                Log.d(TAG, "Participant " + participant.getIdentity() + " Disconnected");
                removeParticipant(participant);
            }

            @Override
            public void onRecordingStarted(Room room) {
                Log.d(TAG, "onRecordingStarted");
            }

            @Override
            public void onRecordingStopped(Room room) {
                Log.d(TAG, "onRecordingStopped");
            }
        };
    }

    /**
     * Audio events and enable or disable events are only logged. Only added and removed video
     * tracks change rendering, by attaching or detaching the shared remote renderer.
     */
    private Participant.Listener participantListener() {
        return new Participant.Listener() {
            @Override
            public void onAudioTrackAdded(Participant participant, AudioTrack audioTrack) {
                Log.d(TAG, "onAudioTrackAdded");

            }

            @Override
            public void onAudioTrackRemoved(Participant participant, AudioTrack audioTrack) {
                Log.d(TAG, "onAudioTrackRemoved");

            }

            @Override
            public void onVideoTrackAdded(Participant participant, VideoTrack videoTrack) {
                Log.d(TAG, "onVideoTrackAdded");

                addParticipantVideo(videoTrack);
            }

            @Override
            public void onVideoTrackRemoved(Participant participant, VideoTrack videoTrack) {
                Log.d(TAG, "onVideoTrackRemoved");

                removeParticipantVideo(videoTrack);
            }

            @Override
            public void onAudioTrackEnabled(Participant participant, AudioTrack audioTrack) {
                Log.d(TAG, "onAudioTrackEnabled");

            }

            @Override
            public void onAudioTrackDisabled(Participant participant, AudioTrack audioTrack) {
                Log.d(TAG, "onAudioTrackDisabled");

            }

            @Override
            public void onVideoTrackEnabled(Participant participant, VideoTrack videoTrack) {
                Log.d(TAG, "onVideoTrackEnabled");

            }

            @Override
            public void onVideoTrackDisabled(Participant participant, VideoTrack videoTrack) {
                Log.d(TAG, "onVideoTrackDisabled");

            }
        };
    }

}
