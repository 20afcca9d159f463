// Stand-in for Amazon GameCircle (a sign-in and achievements service, not rebuilt here): hears
// when the player signs in or out.
package com.amazon.ags.api.player;

public interface AGSignedInListener {
    void onSignedInStateChange(boolean isSignedIn);
}
