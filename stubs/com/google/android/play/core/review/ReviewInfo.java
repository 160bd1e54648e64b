// Part of the stand-in for Play's in-app review service (see ReviewManager.java): a granted
// request to show the review flow once.
package com.google.android.play.core.review;

public final class ReviewInfo {
	ReviewInfo() {
	}
}
