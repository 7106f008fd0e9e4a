// Stand-in for Google Play services' TaskCompletionSource: completes its Task and posts the listeners to the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {
    private final SourceTask task = new SourceTask();

    public Task<TResult> getTask() {
        return task;
    }

    /**
     * A second call here overwrites the result and posts no listeners, whereas Play services
     * throws IllegalStateException.
     */
    public void setResult(TResult result) {
        task.complete(result);
    }

    private class SourceTask extends Task<TResult> {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private TResult result;

        @Override
        public synchronized boolean isComplete() {
            return complete;
        }

        @Override
        public boolean isSuccessful() {
            return isComplete();
        }

        @Override
        public synchronized TResult getResult() {
            // Gives null before completion, where Play services throws IllegalStateException.
            return result;
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            return add(() -> listener.onComplete(this));
        }

        @Override
        public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
            return add(() -> listener.onSuccess(getResult()));
        }

        @Override
        public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
            return add(() -> {
                if (!activity.isDestroyed()) {
                    listener.onSuccess(getResult());
                }
            });
        }

        private synchronized Task<TResult> add(Runnable call) {
            if (complete) {
                mainHandler.post(call);
            } else {
                pending.add(call);
            }
            return this;
        }

        private synchronized void complete(TResult value) {
            result = value;
            complete = true;
            for (Runnable call : pending) {
                mainHandler.post(call);
            }
            pending.clear();
        }
    }
}
