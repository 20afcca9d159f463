// Stand-in for Amazon GameCircle (a sign-in and achievements service, not rebuilt here): why the
// service is not ready; this stand-in is always ready.
package com.amazon.ags.api;

public enum AmazonGamesStatus {
}
