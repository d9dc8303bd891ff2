/*
 * Stand-in for JobDispatcher's JobParameters (not served here): the running job's tag.
 */
package com.firebase.jobdispatcher;

public class JobParameters {
    private final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
