// Stand-in for Amazon GameCircle (a sign-in and achievements service, not rebuilt here): the
// features that the game asks for.
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements
}
