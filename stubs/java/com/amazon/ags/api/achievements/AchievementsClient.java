// Stand-in for Amazon GameCircle (a sign-in and achievements service, not rebuilt here): the
// progress in percent that updateProgress stores is kept in this process's memory, as the service
// would keep it for the player, and getAchievements answers with it.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    private static final Map<String, Float> sProgress = new HashMap<>();

    public AGResponseHandle<GetAchievementsResponse> getAchievements() {
        Map<String, Achievement> achievements = new HashMap<>();
        for (Map.Entry<String, Float> entry : sProgress.entrySet()) {
            achievements.put(entry.getKey(), new Achievement(entry.getValue()));
        }
        return new AGResponseHandle<>(new GetAchievementsResponse(achievements));
    }

    public void updateProgress(String id, float percent) {
        sProgress.put(id, percent);
    }

    public void showAchievementsOverlay() {
        // This stand-in has no overlay to show.
    }
}
