/*
 * Connects the achievement calls to Google Play Games through a GoogleApiClient. connect checks
 * that Play services is available, showing its error dialog on the UI thread if not. It builds the
 * client once and starts a connection. A failure that has a resolution launches that resolution
 * through the activity, whose result comes back through onMegawangActivityResult and reconnects on
 * success. Two atomic flags keep connection attempts from overlapping and hold off connect after a
 * suspension. The service counts the steps itself, so increments and unlocks are forwarded as they
 * arrive and are dropped when not connected.
 */
package com.galvotia.swredux;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import java.util.concurrent.atomic.AtomicBoolean;

public class GooglePlayCgsService implements CgsService,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Positions must match the CgsService index constants, since lookups use the index directly.
     */
    private static final String[] sAchievementIds = new String[] {
        "CgkIo_uA57kCEAIQAA", // ACHIEVEMENT_SWORD_KILLS
        "CgkIo_uA57kCEAIQAQ", // ACHIEVEMENT_SINGAPORE
        "CgkIo_uA57kCEAIQAg", // ACHIEVEMENT_KABOOM
        "CgkIo_uA57kCEAIQAw", // ACHIEVEMENT_SAILOR_MOON
        "CgkIo_uA57kCEAIQBA", // ACHIEVEMENT_SNAKE
        "CgkIo_uA57kCEAIQBQ", // ACHIEVEMENT_SUMO
        "CgkIo_uA57kCEAIQBg", // ACHIEVEMENT_COOKIES
        "CgkIo_uA57kCEAIQBw", // ACHIEVEMENT_CRAZY_RABBIT
        "CgkIo_uA57kCEAIQCA", // ACHIEVEMENT_RABBITS_SEX
        "CgkIo_uA57kCEAIQCQ", // ACHIEVEMENT_ENTER_THE_WANG
        "CgkIo_uA57kCEAIQCg", // ACHIEVEMENT_CODE_OF_HONOR
        "CgkIo_uA57kCEAIQCw", // ACHIEVEMENT_SECRETS
        "CgkIo_uA57kCEAIQDA", // ACHIEVEMENT_WANTON_DESTRUCTION
        "CgkIo_uA57kCEAIQDQ", // ACHIEVEMENT_TWIN_DRAGON
        "CgkIo_uA57kCEAIQDg", // ACHIEVEMENT_SPEED_RUNNER
        "CgkIo_uA57kCEAIQDw", // ACHIEVEMENT_CORPORATE_VIOLENCE
        "CgkIo_uA57kCEAIQEA", // ACHIEVEMENT_ZILLACIDE
        "CgkIo_uA57kCEAIQEQ", // ACHIEVEMENT_SPEED_RACER
        "CgkIo_uA57kCEAIQEg", // ACHIEVEMENT_PACHINKO
        "CgkIo_uA57kCEAIQEw", // ACHIEVEMENT_MY_BAD
    };

    /**
     * Wrapped in a Runnable so the dialog is created and shown on the UI thread. Its request code
     * 0 is neither of the codes the activity forwards back here.
     */
    private static class ShowGooglePlayErrorDialogRunnable implements Runnable
    {
        private final Activity mActivity;
        private final int mErrorCode;

        ShowGooglePlayErrorDialogRunnable(Activity activity, int errorCode)
        {
            mActivity = activity;
            mErrorCode = errorCode;
        }

        @Override
        public void run()
        {
            GoogleApiAvailability.getInstance().getErrorDialog(
                mActivity, mErrorCode, 0 /*requestCode*/).show();
        }
    }

    private final MegawangActivity mActivity;
    private GoogleApiClient mGoogleApiClient;
    private final AtomicBoolean mConnecting;
    private final AtomicBoolean mConnectionSuspended;

    public GooglePlayCgsService(MegawangActivity activity)
    {
        mActivity = activity;
        mConnecting = new AtomicBoolean();
        mConnectionSuspended = new AtomicBoolean();
    }

    @Override
    public void connect()
    {
        // After a suspension, connect does nothing until onConnected or disconnect clears the
        // flag.
        if (mConnectionSuspended.get()) {
            return;
        }

        if (mGoogleApiClient == null) {
            int errorCode =
                GoogleApiAvailability.getInstance().
                    isGooglePlayServicesAvailable(mActivity);
            // No client is built on failure, so each later connect repeats the check and may show
            // the dialog again.
            if (errorCode != ConnectionResult.SUCCESS) {
                mActivity.runOnUiThread(
                    new ShowGooglePlayErrorDialogRunnable(
                        mActivity, errorCode));
                return;
            }
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity).
                addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).
                addApi(Games.API).
                addScope(Games.SCOPE_GAMES).
                build();
            if (mGoogleApiClient == null) {
                return;
            }
        }
        // getAndSet checks and marks in one step, so concurrent callers cannot both start a
        // connection. The flag stays set until onConnected, a failure or disconnect clears it.
        if (!mGoogleApiClient.isConnected() &&
            !mConnecting.getAndSet(true)) {

            mGoogleApiClient.connect();
        }
    }

    @Override
    public void disconnect()
    {
        // Keeps the client for reuse, but clears both flags so the next connect starts a fresh
        // attempt.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mConnecting.set(false);
            mConnectionSuspended.set(false);
        }
    }

    @Override
    public void incrementAchievement(int which)
    {
        if (isConnected()) {
            // Adds one step; the service tracks the total and completes the achievement when it is
            // reached.
            Games.Achievements.increment(mGoogleApiClient,
                sAchievementIds[which], 1 /*numSteps*/);
        }
    }

    @Override
    public boolean isConnected()
    {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    @Override
    public void onActivityPause()
    {
    }

    @Override
    public void onActivityResume()
    {
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        mConnecting.set(false);
        mConnectionSuspended.set(false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // mConnecting stays true while the resolution activity runs, so connect calls meanwhile
        // start nothing. If the activity cannot be launched, the flag is cleared so a later
        // connect can retry.
        if (result.hasResolution()) {
            mConnecting.set(true);
            try {
                result.startResolutionForResult(mActivity,
                    MegawangActivity.REQUEST_GOOGLE_PLAY_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                mConnecting.set(false);
            }
        } else {
            // With no resolution, the attempt simply ends; a later connect tries again.
            mConnecting.set(false);
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // Blocks connect until onConnected or disconnect clears the flag.
        mConnectionSuspended.set(true);
    }

    public void onMegawangActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        if (mGoogleApiClient != null) {
            if (requestCode ==
                    MegawangActivity.REQUEST_GOOGLE_PLAY_RESOLUTION) {

                // A successful resolution reconnects at once. Any other result clears the flag, so
                // the next connect starts over and may prompt again.
                if (resultCode == Activity.RESULT_OK) {
                    mConnecting.set(true);
                    mGoogleApiClient.connect();
                } else {
                    mConnecting.set(false);
                }
            } else
            if (requestCode ==
                    MegawangActivity.REQUEST_GOOGLE_PLAY_GAMES_ACTIVITY) {

                // The games screens asked for a reconnect. disconnect clears the flags, and the
                // next connect call reconnects.
                if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                    disconnect();
                }
            }
        }
    }

    @Override
    public void showAchievementsOverlay()
    {
        if (isConnected()) {
            // Launched with REQUEST_GOOGLE_PLAY_GAMES_ACTIVITY so that its result returns through
            // onMegawangActivityResult.
            mActivity.startActivityForResult(
                Games.Achievements.getAchievementsIntent(mGoogleApiClient),
                MegawangActivity.REQUEST_GOOGLE_PLAY_GAMES_ACTIVITY);
        }
    }

    @Override
    public void unlockAchievement(int which)
    {
        if (isConnected()) {
            // Completes the achievement in one call, however many steps it has.
            Games.Achievements.unlock(mGoogleApiClient, sAchievementIds[which]);
        }
    }
}
