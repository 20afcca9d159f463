// Stand-in for Google Play games (a sign-in and achievements service, not rebuilt here): the result
// code of its screens that asks the game to connect again.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
