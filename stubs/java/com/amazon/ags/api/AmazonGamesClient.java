// Stand-in for Amazon GameCircle (a sign-in and achievements service, not rebuilt here): initialize
// answers on the main thread, as a bound service does, with a client whose player is signed in;
// shutdown and release have nothing to let go of.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;

public class AmazonGamesClient {
    private final PlayerClient mPlayerClient = new PlayerClient();
    private final AchievementsClient mAchievementsClient = new AchievementsClient();

    public static void initialize(Activity activity, AmazonGamesCallback callback,
            EnumSet<AmazonGamesFeature> features) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onServiceReady(new AmazonGamesClient()));
    }

    public static void shutdown() {
    }

    public static void release() {
    }

    public PlayerClient getPlayerClient() {
        return mPlayerClient;
    }

    public AchievementsClient getAchievementsClient() {
        return mAchievementsClient;
    }
}
