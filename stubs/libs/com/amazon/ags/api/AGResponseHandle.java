/*
 * Stand-in for Amazon GameCircle's handle of a request: the result is already known and reaches
 * the callback on the main thread.
 */
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

public class AGResponseHandle<T> {
    private final T mResult;

    public AGResponseHandle(T result) {
        mResult = result;
    }

    public void setCallback(final AGResponseCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onComplete(mResult);
            }
        });
    }
}
