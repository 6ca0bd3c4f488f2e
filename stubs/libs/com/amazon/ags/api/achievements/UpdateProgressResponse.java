/* Stand-in for Amazon GameCircle's answer to an achievement update. */
package com.amazon.ags.api.achievements;

public class UpdateProgressResponse {
    private final boolean mError;

    public UpdateProgressResponse(boolean error) {
        mError = error;
    }

    public boolean isError() {
        return mError;
    }
}
