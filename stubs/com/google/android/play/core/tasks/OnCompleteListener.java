// Part of the stand-in for Play Core's tasks (see Task.java).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
	void onComplete(Task<ResultT> task);
}
