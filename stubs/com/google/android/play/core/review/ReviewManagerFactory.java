/*
 * Stand-in for Play Core's in-app review (not served here): the review flow completes at once and
 * shows nothing, as Play does when it decides not to ask.
 */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
