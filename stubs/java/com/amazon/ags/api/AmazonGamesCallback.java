// Stand-in for Amazon GameCircle (a sign-in and achievements service, not rebuilt here): tells the
// game whether the service is ready.
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceNotReady(AmazonGamesStatus status);

    void onServiceReady(AmazonGamesClient amazonGamesClient);
}
