// Stand-in for the host runtime's task completion listener.
package com.genexus.android.core.tasking;

public interface OnCompleteListener<T, E> {
    void onComplete(Task<T, E> task);
}
