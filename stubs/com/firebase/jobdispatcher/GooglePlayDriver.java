/*
 * Stand-in for JobDispatcher's Google Play driver (not served here): it starts the job's service
 * with the execute action and the job's tag, as Play services would when the job is due.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    int schedule(Job job) {
        context.startService(new Intent(context, job.service).setAction(JobService.ACTION_EXECUTE)
                .putExtra("tag", job.tag));
        return 0;
    }
}
