// Stand-in for Amazon GameCircle (a sign-in and achievements service, not rebuilt here): receives
// the answer to a request.
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
    void onComplete(T response);
}
