// Stand-in for Play Core's task (com.google.android.play.core.tasks.Task), from the Play in-app
// review library, which isn't served here: a task that is already complete, with a result or an
// exception, and that calls its listeners on the main looper.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<ResultT> {
	private final ResultT result;
	private final Exception exception;

	public Task(ResultT result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public ResultT getResult() {
		if (exception != null)
			throw new IllegalStateException(exception);
		return result;
	}

	public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
