/*
 * Hosts the native swredux library in a NativeActivity and provides Java helpers that have no Java
 * callers here. One group picks and creates the achievement service. Another plays a video from a
 * file region into a SurfaceTexture tied to a GL texture id: the frame listener marks that a frame
 * is ready, and requestVideoFrame latches it and copies its transform. mVideoLock guards the video
 * state against the player and frame callbacks. Lifecycle callbacks forward pause and resume to
 * the achievement service, and route Google Play request results back to it.
 */
package com.galvotia.swredux;

import android.app.NativeActivity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class MegawangActivity extends NativeActivity
{
    /**
     * Request codes that onActivityResult forwards to GooglePlayCgsService.
     */
    public static final int REQUEST_GOOGLE_PLAY_RESOLUTION = 1;
    public static final int REQUEST_GOOGLE_PLAY_GAMES_ACTIVITY = 2;

    public static final String EXTRA_ADDON =
        "com.galvotia.swredux.MegawangActivity.EXTRA_ADDON";

    /**
     * Video state moves from STOPPED to PLAYING, then to FRAME_AVAILABLE each time a frame
     * arrives, and back to PLAYING once the frame is latched.
     */
    private static final int VIDEO_STATE_STOPPED = 0;
    private static final int VIDEO_STATE_PLAYING = 1;
    private static final int VIDEO_STATE_FRAME_AVAILABLE = 2;

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("swredux");
    }

    private boolean mActivityResumed;
    private int mAddon;
    private CgsService mCgsService;
    private Object mVideoLock;
    private int mVideoState;
    private MediaPlayer mVideoPlayer;
    /**
     * A 4x4 texture transform, initialised to identity (entries 0, 5, 10 and 15 set to 1).
     */
    private float[] mVideoMatrix;
    private FileInputStream mVideoStream;
    private Surface mVideoSurface;
    private SurfaceTexture mVideoSurfaceTexture;

    private float getDisplayDensity()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().
            getMetrics(displayMetrics);
        float displayDensity = displayMetrics.density;
        // A density that is zero or negative falls back to 1.0.
        if (displayDensity <= 0.0f) {
			displayDensity = 1.0f;
		}
        return displayDensity;
	}

	private float[] getVideoMatrix()
	{
	    return mVideoMatrix;
	}

	private int getVideoPosition()
	{
        synchronized (mVideoLock) {
            if (mVideoState == VIDEO_STATE_STOPPED) {
                // Returns -1 so that "no video" can be told apart from position 0.
                return -1;
            } else {
                return mVideoPlayer.getCurrentPosition();
            }
        }
	}

    private CgsService initializeCgs()
    {
        if (mCgsService == null) {
            // The GameCircle service is used only when Build.MANUFACTURER is exactly "Amazon",
            // since the first comparison is between two different literals.
            if ("amazon".equals("googlePlay") ||
                    "Amazon".equals(Build.MANUFACTURER)) {

                // Passes mActivityResumed so the new service knows whether it may connect
                // immediately.
                mCgsService = new GameCircleCgsService(this, mActivityResumed);
            } else {
                int result =
                    GoogleApiAvailability.getInstance().
                        isGooglePlayServicesAvailable(this);
                // Any result except SERVICE_MISSING still creates the service, and its connect
                // shows the error dialog. If the service is missing, this returns null and the
                // check runs again on the next call.
                if (result != ConnectionResult.SERVICE_MISSING) {
                    mCgsService = new GooglePlayCgsService(this);
                }
            }
        }
        return mCgsService;
    }

	private void playVideo(String path, long offset, long length, int textureId)
	{
        // Releasing any previous video resets the player to idle, which setDataSource requires.
        stopVideo();

        try {
            mVideoStream = new FileInputStream(path);
        } catch (FileNotFoundException fnfException) {
            return;
        }
        try {
            FileDescriptor fileDescriptor = mVideoStream.getFD();
            // Offset and length select a region inside the file, so a video stored within a larger
            // file can be played.
            mVideoPlayer.setDataSource(fileDescriptor, offset, length);
        } catch (IOException ioException) {
            // On failure the stream is closed and the state stays STOPPED.
            try {
                mVideoStream.close();
            } catch (IOException closeException) {
            }
            mVideoStream = null;
            return;
        }
        // Frames decode into the GL texture textureId; requestVideoFrame copies each one in.
        mVideoSurfaceTexture = new SurfaceTexture(textureId);
        mVideoSurfaceTexture.setOnFrameAvailableListener(
                new SurfaceTexture.OnFrameAvailableListener() {

            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture)
            {
                synchronized (mVideoLock) {
                    // Only PLAYING is promoted, so a frame arriving after a release cannot revive
                    // a stopped video.
                    if (mVideoState == VIDEO_STATE_PLAYING) {
                        mVideoState = VIDEO_STATE_FRAME_AVAILABLE;
                    }
                }
            }

        });
        mVideoSurface = new Surface(mVideoSurfaceTexture);
        mVideoPlayer.setSurface(mVideoSurface);
        mVideoPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                // On completion, releaseVideo sets the state to STOPPED, so getVideoPosition
                // returns -1 to mark the end.
                releaseVideo();
            }

        });
        mVideoPlayer.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what,
                    int extra)
            {
                releaseVideo();
                return true;
            }

        });
        // If prepare fails below, releaseVideo puts the state back to STOPPED.
        mVideoState = VIDEO_STATE_PLAYING;
        try {
            mVideoPlayer.prepare();
        } catch (IOException ioException) {
            releaseVideo();
            return;
        }
        // Reset to identity so a frame drawn before the first latch uses no transform.
        Arrays.fill(mVideoMatrix, 0.0f);
        mVideoMatrix[0] = 1.0f;
        mVideoMatrix[5] = 1.0f;
        mVideoMatrix[10] = 1.0f;
        mVideoMatrix[15] = 1.0f;

        mVideoPlayer.start();
	}

	private void releaseVideo()
	{
        synchronized (mVideoLock) {
            if (mVideoSurface != null) {
                mVideoSurface.release();
                mVideoSurface = null;
            }
            if (mVideoSurfaceTexture != null) {
                mVideoSurfaceTexture.release();
                mVideoSurfaceTexture = null;
            }
            // Only resets the player, so the same MediaPlayer can be reused; it is released only
            // in onDestroy.
            mVideoPlayer.reset();
            if (mVideoStream != null) {
                try {
                    mVideoStream.close();
                } catch (IOException ioException) {
                }
                mVideoStream = null;
            }
            mVideoState = VIDEO_STATE_STOPPED;
        }
	}

	/**
	 * Returns the state seen on entry. FRAME_AVAILABLE means a new frame was just latched and
	 * mVideoMatrix refreshed. PLAYING means there is no new frame, and STOPPED means there is no
	 * video. updateTexImage must run on the thread that owns the texture's GL context.
	 */
	private int requestVideoFrame()
	{
        synchronized (mVideoLock) {
            int videoState = mVideoState;
            if (videoState == VIDEO_STATE_FRAME_AVAILABLE) {
                mVideoSurfaceTexture.updateTexImage();
                mVideoSurfaceTexture.getTransformMatrix(mVideoMatrix);
                // Moving back to PLAYING lets the next frame signal again.
                mVideoState = VIDEO_STATE_PLAYING;
            }
            return videoState;
        }
	}

    private void stopVideo()
    {
        if (mVideoPlayer.isPlaying()) {
            mVideoPlayer.stop();
        }
        releaseVideo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two request codes used by GooglePlayCgsService are passed on.
        if (requestCode == REQUEST_GOOGLE_PLAY_RESOLUTION ||
                requestCode == REQUEST_GOOGLE_PLAY_GAMES_ACTIVITY) {
            GooglePlayCgsService cgsService =
                (GooglePlayCgsService) mCgsService;
            if (cgsService != null) {
                cgsService.onMegawangActivityResult(requestCode, resultCode,
                    data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mActivityResumed = false;
        mAddon = 0;

        Intent intent = getIntent();
        if (intent != null) {
            mAddon = intent.getIntExtra(EXTRA_ADDON, 0);
        }

        // The single MediaPlayer lives for the whole activity; playVideo and releaseVideo reuse
        // it.
        mVideoLock = new Object();
        mVideoState = VIDEO_STATE_STOPPED;
        mVideoPlayer = new MediaPlayer();
        mVideoMatrix = new float[16];

        mVideoMatrix[0] = 1.0f;
        mVideoMatrix[5] = 1.0f;
        mVideoMatrix[10] = 1.0f;
        mVideoMatrix[15] = 1.0f;
    }

    @Override
    protected void onDestroy()
    {
        // The video is released before the player itself, and both before the base class tears
        // down.
        stopVideo();
        mVideoPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Cleared before the service is told, so a service created after this point sees itself as
        // paused.
        mActivityResumed = false;
        if (mCgsService != null) {
            mCgsService.onActivityPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set only after super.onResume, then the service is told it may reconnect.
        mActivityResumed = true;
        if (mCgsService != null) {
            mCgsService.onActivityResume();
        }
    }
}
