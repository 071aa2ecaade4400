/* Stand-in for the Tasks API's completion listener (a sign-in service's library, not served here). */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
