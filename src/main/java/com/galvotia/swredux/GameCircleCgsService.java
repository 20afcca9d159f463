/*
 * Connects the achievement calls to the Amazon Games client, with every field guarded by mLock.
 * Two state machines drive it. The connection state moves from disconnected to connecting and
 * connected, or waits for the next resume. The achievements state moves from not signed in to
 * requesting and loaded. Once the client is ready and the player is signed in, the stored
 * percentages are fetched and turned into step counts. From then on each increment adds one step
 * and sends the new percentage. The client callbacks re-check both states, so answers that arrive
 * after a pause, disconnect or sign-out are dropped.
 */
package com.galvotia.swredux;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.GetAchievementsResponse;
import com.amazon.ags.api.player.AGSignedInListener;
import com.amazon.ags.api.player.PlayerClient;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

public class GameCircleCgsService implements CgsService
{
    /**
     * Only LOADED lets increments through, because local step counts must first be seeded from the
     * server's stored progress.
     */
    private static final int ACHIEVEMENTS_STATE_NOT_SIGNED_IN = 0;
    private static final int ACHIEVEMENTS_STATE_REQUESTING = 1;
    private static final int ACHIEVEMENTS_STATE_LOADED = 2;

    private static final int CONNECTION_STATE_DISCONNECTED = 0;
    private static final int CONNECTION_STATE_CONNECT_ON_RESUME = 1;
    private static final int CONNECTION_STATE_CONNECTING = 2;
    private static final int CONNECTION_STATE_CONNECTED = 3;

    /**
     * Has one slot per index constant: ACHIEVEMENT_MY_BAD + 1 gives 20 slots, so a new achievement
     * needs a new last constant and an entry below.
     */
    private static final String[] sAchievementIds =
        new String[ACHIEVEMENT_MY_BAD + 1];

    static {
        // The ids sent to the Amazon client are the constant names without the ACHIEVEMENT_
        // prefix.
        sAchievementIds[ACHIEVEMENT_SWORD_KILLS] = "SWORD_KILLS";
        sAchievementIds[ACHIEVEMENT_SINGAPORE] = "SINGAPORE";
        sAchievementIds[ACHIEVEMENT_KABOOM] = "KABOOM";
        sAchievementIds[ACHIEVEMENT_SAILOR_MOON] = "SAILOR_MOON";
        sAchievementIds[ACHIEVEMENT_SNAKE] = "SNAKE";
        sAchievementIds[ACHIEVEMENT_SUMO] = "SUMO";
        sAchievementIds[ACHIEVEMENT_COOKIES] = "COOKIES";
        sAchievementIds[ACHIEVEMENT_CRAZY_RABBIT] = "CRAZY_RABBIT";
        sAchievementIds[ACHIEVEMENT_RABBITS_SEX] = "RABBITS_SEX";
        sAchievementIds[ACHIEVEMENT_ENTER_THE_WANG] = "ENTER_THE_WANG";
        sAchievementIds[ACHIEVEMENT_CODE_OF_HONOR] = "CODE_OF_HONOR";
        sAchievementIds[ACHIEVEMENT_SECRETS] = "SECRETS";
        sAchievementIds[ACHIEVEMENT_WANTON_DESTRUCTION] =
            "WANTON_DESTRUCTION";
        sAchievementIds[ACHIEVEMENT_TWIN_DRAGON] = "TWIN_DRAGON";
        sAchievementIds[ACHIEVEMENT_SPEED_RUNNER] = "SPEED_RUNNER";
        sAchievementIds[ACHIEVEMENT_CORPORATE_VIOLENCE] =
            "CORPORATE_VIOLENCE";
        sAchievementIds[ACHIEVEMENT_ZILLACIDE] = "ZILLACIDE";
        sAchievementIds[ACHIEVEMENT_SPEED_RACER] = "SPEED_RACER";
        sAchievementIds[ACHIEVEMENT_PACHINKO] = "PACHINKO";
        sAchievementIds[ACHIEVEMENT_MY_BAD] = "MY_BAD";
    }

    private final MegawangActivity mActivity;
    /**
     * Shared by the public methods and by the client's callbacks, which may run on other threads.
     */
    private final Object mLock = new Object();
    private AmazonGamesClient mAmazonGamesClient;
    /**
     * Lets connect decide between starting now and deferring to onActivityResume.
     */
    private boolean mActivityResumed;
    private int mConnectionState;
    private AmazonGamesCallback mAmazonGamesCallback;
    private AGSignedInListener mSignedInListener;
    private int mAchievementsState;
    private AGResponseCallback<GetAchievementsResponse>
            mGetAchievementsCallback;
    /**
     * Steps done per achievement index; meaningful only while the achievements state is LOADED.
     */
    private int[] mAchievementProgress;

    {
        mAmazonGamesCallback = new AmazonGamesCallback() {
            @Override
            public void onServiceNotReady(AmazonGamesStatus status)
            {
                synchronized (mLock) {
                    // Dropping the client here makes every later call wait for a fresh connect or
                    // resume before touching it.
                    mConnectionState = CONNECTION_STATE_DISCONNECTED;
                    mAmazonGamesClient = null;
                }
            }

            @Override
            public void onServiceReady(AmazonGamesClient amazonGamesClient)
            {
                synchronized (mLock) {
                    // An answer to an attempt that a pause or disconnect has ended is not used.
                    if (mConnectionState != CONNECTION_STATE_CONNECTING) {
                        return;
                    }
                    mAmazonGamesClient = amazonGamesClient;
                    mConnectionState = CONNECTION_STATE_CONNECTED;
                    PlayerClient playerClient =
                        mAmazonGamesClient.getPlayerClient();
                    // Signed in: fetch the stored progress now. Otherwise wait for the signed-in
                    // listener registered below.
                    if (playerClient.isSignedIn()) {
                        mAchievementsState = ACHIEVEMENTS_STATE_REQUESTING;
                        mAmazonGamesClient.getAchievementsClient().
                            getAchievements().
                            setCallback(mGetAchievementsCallback);
                    } else {
                        mAchievementsState = ACHIEVEMENTS_STATE_NOT_SIGNED_IN;
                    }
                    // Later sign-in changes either start a new fetch or block increments again.
                    playerClient.setSignedInListener(mSignedInListener);
                }
            }
        };
    }

    {
        mSignedInListener = new AGSignedInListener() {
            @Override
            public void onSignedInStateChange(boolean isSignedIn)
            {
                synchronized (mLock) {
                    // Sign-in events are ignored unless connected, since mAmazonGamesClient may be
                    // null then.
                    if (mConnectionState == CONNECTION_STATE_CONNECTED) {
                        if (isSignedIn) {
                            mAchievementsState = ACHIEVEMENTS_STATE_REQUESTING;
                            mAmazonGamesClient.getAchievementsClient().
                                getAchievements().
                                setCallback(mGetAchievementsCallback);
                        } else {
                            mAchievementsState = ACHIEVEMENTS_STATE_NOT_SIGNED_IN;
                        }
                    }
                }
            }
        };
    }

    {
        mAchievementsState = ACHIEVEMENTS_STATE_NOT_SIGNED_IN;
    }

    {
        mGetAchievementsCallback =
            new AGResponseCallback<GetAchievementsResponse>() {
            @Override
            public void onComplete(GetAchievementsResponse response) {
                synchronized (mLock) {
                    if (mConnectionState == CONNECTION_STATE_CONNECTED &&
                        mAchievementsState == ACHIEVEMENTS_STATE_REQUESTING) {

                        // An error leaves increments disabled until a later sign-in event starts a
                        // new request.
                        if (response.isError()) {
                            mAchievementsState = ACHIEVEMENTS_STATE_NOT_SIGNED_IN;
                        } else {
                            // Cleared first so that achievements missing from the map count as
                            // zero steps.
                            Arrays.fill(mAchievementProgress, 0);

                            Map<String, Achievement> achievementsMap =
                                response.getAchievementsMap();
                            for (int x = 0; x < sAchievementIds.length; x++) {
                                Achievement achievement =
                                    achievementsMap.get(sAchievementIds[x]);
                                if (achievement != null) {
                                    // Converts a stored percentage into whole steps. For example,
                                    // 40% of SWORD_KILLS (100 steps) gives 40, and 33.3% of
                                    // PACHINKO (10 steps) rounds to 3.
                                    mAchievementProgress[x] =
                                        Math.round(
                                        achievement.getProgress() *
                                        0.01f * sAchievementSteps[x]);
                                }
                            }

                            mAchievementsState = ACHIEVEMENTS_STATE_LOADED;
                        }
                    }
                }
            }
        };

    }

    {
        mAchievementProgress = new int[sAchievementIds.length];
    }

    /**
     * The caller passes the current resumed state because the service can be created after
     * onResume has already run.
     */
    public GameCircleCgsService(MegawangActivity activity,
            boolean activityResumed)
    {
        mActivity = activity;
        mActivityResumed = activityResumed;
        mConnectionState = CONNECTION_STATE_DISCONNECTED;
    }

    private void connectToAmazon()
    {
        synchronized (mLock) {
            // Set before initialize, so onServiceReady accepts the client that this attempt
            // produces.
            mConnectionState = CONNECTION_STATE_CONNECTING;
            AmazonGamesClient.initialize(mActivity, mAmazonGamesCallback,
                EnumSet.of(AmazonGamesFeature.Achievements));
        }
    }

    @Override
    public void connect()
    {
        synchronized (mLock) {
            // Does nothing when already connecting, connected or waiting for resume. When paused,
            // the connection is deferred until onActivityResume.
            if (mConnectionState == CONNECTION_STATE_DISCONNECTED) {
                if (! mActivityResumed) {
                    mConnectionState = CONNECTION_STATE_CONNECT_ON_RESUME;
                } else {
                    connectToAmazon();
                }
            }
        }
    }

    @Override
    public void disconnect()
    {
        synchronized (mLock) {
            // Resets the achievements state too, so a later connect must fetch progress again
            // before increments are counted.
            AmazonGamesClient.shutdown();
            mAmazonGamesClient = null;
            mConnectionState = CONNECTION_STATE_DISCONNECTED;
            mAchievementsState = ACHIEVEMENTS_STATE_NOT_SIGNED_IN;
        }
    }

    @Override
    public void incrementAchievement(int which)
    {
        synchronized (mLock) {
            // Calls made before progress is loaded are dropped, not queued.
            if (mConnectionState == CONNECTION_STATE_CONNECTED &&
                    mAchievementsState == ACHIEVEMENTS_STATE_LOADED) {

                int totalSteps = sAchievementSteps[which];
                // Capped at totalSteps so calls after completion send nothing. For example,
                // COOKIES at 24 of 50 goes to 25 and sends 25 / 50 * 100 = 50.0.
                if (mAchievementProgress[which] < totalSteps) {
                    mAchievementProgress[which]++;
                    mAmazonGamesClient.getAchievementsClient().
                            updateProgress(sAchievementIds[which],
                                (float) mAchievementProgress[which] /
                                totalSteps * 100.0f);
                }
            }
        }
    }

    @Override
    public boolean isConnected()
    {
        synchronized (mLock) {
            return mConnectionState == CONNECTION_STATE_CONNECTED;
        }
    }

    @Override
    public void onActivityPause()
    {
        synchronized (mLock) {
            // A pending or live connection becomes CONNECT_ON_RESUME so that resume reconnects. A
            // late onServiceReady then sees a state other than CONNECTING and is ignored.
            AmazonGamesClient.release();
            mAmazonGamesClient = null;
            if (mConnectionState != CONNECTION_STATE_DISCONNECTED) {
                mConnectionState = CONNECTION_STATE_CONNECT_ON_RESUME;
            }
            mAchievementsState = ACHIEVEMENTS_STATE_NOT_SIGNED_IN;
            mActivityResumed = false;
        }
    }

    @Override
    public void onActivityResume()
    {
        synchronized (mLock) {
            mActivityResumed = true;
            // Reconnects only if connect was requested earlier and not cancelled by disconnect.
            if (mConnectionState == CONNECTION_STATE_CONNECT_ON_RESUME) {
                connectToAmazon();
            }
        }
    }

    @Override
    public void showAchievementsOverlay()
    {
        synchronized (mLock) {
            // Does nothing when not connected.
            if (mConnectionState == CONNECTION_STATE_CONNECTED) {
                mAmazonGamesClient.getAchievementsClient().
                    showAchievementsOverlay();
            }
        }
    }

    @Override
    public void unlockAchievement(int which)
    {
        // Adds a single step. This completes one-step achievements, but a multi-step one only
        // moves one step closer, and only once progress is loaded.
        incrementAchievement(which);
    }
}
