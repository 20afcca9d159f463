// Stand-in for Amazon GameCircle (a sign-in and achievements service, not rebuilt here): the player
// is always signed in, so the listener never hears of a change.
package com.amazon.ags.api.player;

public class PlayerClient {
    public boolean isSignedIn() {
        return true;
    }

    public void setSignedInListener(AGSignedInListener listener) {
    }
}
