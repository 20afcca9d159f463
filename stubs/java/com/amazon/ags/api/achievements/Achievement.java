// Stand-in for Amazon GameCircle (a sign-in and achievements service, not rebuilt here): one
// achievement's progress in percent.
package com.amazon.ags.api.achievements;

public class Achievement {
    private final float mProgress;

    public Achievement(float progress) {
        mProgress = progress;
    }

    public float getProgress() {
        return mProgress;
    }
}
