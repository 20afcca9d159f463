// Stand-in for Amazon GameCircle (a sign-in and achievements service, not rebuilt here): the
// player's achievements by id.
package com.amazon.ags.api.achievements;

import java.util.Map;

public class GetAchievementsResponse {
    private final Map<String, Achievement> mAchievements;

    public GetAchievementsResponse(Map<String, Achievement> achievements) {
        mAchievements = achievements;
    }

    public boolean isError() {
        return false;
    }

    public Map<String, Achievement> getAchievementsMap() {
        return mAchievements;
    }
}
