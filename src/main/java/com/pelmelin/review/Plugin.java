/*
 * Opens the Play in-app review dialog for the current Unity activity and tells the Unity object
 * "Plugins" how it went. Requesting the review info and launching the flow are both asynchronous,
 * so results arrive only through the listeners.
 */
package com.pelmelin.review;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class Plugin
{
    public static void openReview()
    {
        final Activity context = UnityPlayer.currentActivity;
        final ReviewManager manager = ReviewManagerFactory.create(context);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>()
        {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task)
            {
                // A failed request sends OnReviewFail; once the flow is launched, OnReviewFinish
                // is sent whether it succeeded or not, since the inner listener ignores the task
                // result.
                if (task.isSuccessful())
                {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(context, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<Void> task)
                        {
                            UnityPlayer.UnitySendMessage("Plugins", "OnReviewFinish", "");
                        }
                    });
                }
                else
                {
                    UnityPlayer.UnitySendMessage("Plugins", "OnReviewFail", "");
                }
            }
        });
    }

    public static boolean isAvailable()
    {
        Log.d("REVIEW", "Current version: " + Build.VERSION.SDK_INT);
        // For example, SDK 19 returns false, and SDK 21 or above returns true.
        return Build.VERSION.SDK_INT >= 21;
    }
}
