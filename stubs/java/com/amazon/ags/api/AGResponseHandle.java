// Stand-in for Amazon GameCircle (a sign-in and achievements service, not rebuilt here): a request
// whose answer is ready, handed to the callback as soon as it is set.
package com.amazon.ags.api;

public class AGResponseHandle<T> {
    private final T mResponse;

    public AGResponseHandle(T response) {
        mResponse = response;
    }

    public void setCallback(AGResponseCallback<T> callback) {
        callback.onComplete(mResponse);
    }
}
