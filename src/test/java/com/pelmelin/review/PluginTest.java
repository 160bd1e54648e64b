package com.pelmelin.review;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.play.core.review.ReviewManager;
import com.pelmelin.Player;

import org.junit.Test;

public class PluginTest extends Player {
	@Test
	public void reviewFlowIsRequestedThenLaunched() {
		Plugin.openReview();
		idle();
		assertEquals(asList("Plugins.OnReviewFinish "), heard());
	}

	@Test
	public void failedRequestIsReported() {
		ReviewManager.requestFailure = new RuntimeException("no review");
		Plugin.openReview();
		idle();
		assertEquals(asList("Plugins.OnReviewFail "), heard());
	}

	@Test
	public void availableFromApi21() {
		assertTrue(Plugin.isAvailable());
	}
}
