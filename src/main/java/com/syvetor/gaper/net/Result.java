/*
 * Holds the server's JSON envelope; each constructor fills either data or error and leaves the
 * other null.
 */
package com.syvetor.gaper.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Result<T> {
    public final int status;

    public final String result;

    @Nullable
    public final T data;

    @Nullable
    public final String error;

    public Result(int status, String result, @NonNull T data) {
        this.status = status;
        this.result = result;
        this.data = data;
        this.error = null;
    }

    public Result(int status, String result, @NonNull String error) {
        this.status = status;
        this.result = result;
        this.data = null;
        this.error = error;
    }

    /**
     * Only an envelope status of exactly 200 counts as success, whatever the HTTP code was.
     */
    public boolean isSuccessful() {
        return status == 200;
    }
}
