package com.google.android.gms.common.api;

/** Stand-in for Google Play services' PendingResult: the result is known at once. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
