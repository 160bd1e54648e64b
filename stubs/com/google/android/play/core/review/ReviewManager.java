// Stand-in for Play's in-app review service (com.google.android.play.core.review), which the
// Play Store app provides and which isn't on these machines: a request gives a ReviewInfo, and
// launching the flow with it completes at once, as when the user closes the review card.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
	/** Set by a test's own code only: the failure that the next request ends with. */
	public static Exception requestFailure;

	public Task<ReviewInfo> requestReviewFlow() {
		Exception failure = requestFailure;
		requestFailure = null;
		return new Task<ReviewInfo>(failure == null ? new ReviewInfo() : null, failure);
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		return new Task<Void>(null, null);
	}
}
