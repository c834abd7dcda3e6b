// Stand-in for the host runtime's Task: runs its block on a background thread and hands the outcome to its listeners.
package com.genexus.android.core.tasking;

import java.util.ArrayList;
import java.util.List;

public class Task<T, E> {
    public interface OnSuccessListener<T> { void onSuccess(T value, Object extra); }
    public interface OnFailureListener<E> { void onFailure(E error, Object extra); }

    private final String tag;
    private final List<OnCompleteListener<? super T, ? super E>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private E error;
    private Object extra;

    public Task(String tag) { this.tag = tag; }

    protected void execute(Runnable block) { new Thread(block, tag).start(); }

    protected void onSuccess(T value) { complete(value, null, null); }

    protected void onFailure(E error) { complete(null, error, null); }

    protected void onFailure(E error, Object extra) { complete(null, error, extra); }

    private void complete(T value, E error, Object extra) {
        List<OnCompleteListener<? super T, ? super E>> pending;
        synchronized (this) {
            if (complete) return;
            complete = true;
            result = value;
            this.error = error;
            this.extra = extra;
            pending = new ArrayList<>(listeners);
        }
        for (OnCompleteListener<? super T, ? super E> listener : pending) notify(listener);
    }

    @SuppressWarnings("unchecked")
    private void notify(OnCompleteListener<? super T, ? super E> listener) {
        ((OnCompleteListener<T, E>) listener).onComplete(this);
    }

    public Task<T, E> addOnCompleteListener(OnCompleteListener<? super T, ? super E> listener) {
        synchronized (this) {
            if (!complete) { listeners.add(listener); return this; }
        }
        notify(listener);
        return this;
    }

    public Task<T, E> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnCompleteListener(task -> { if (isSuccessful()) listener.onSuccess(result, extra); });
    }

    public Task<T, E> addOnFailureListener(OnFailureListener<? super E> listener) {
        return addOnCompleteListener(task -> { if (!isSuccessful()) listener.onFailure(error, extra); });
    }

    public synchronized boolean isSuccessful() { return complete && error == null; }
    public synchronized T getResult() { return result; }
    public synchronized E getError() { return error; }
    public synchronized Object getExtra() { return extra; }
}
