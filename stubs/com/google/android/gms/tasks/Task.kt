// Stand-in for Google Play services' Task API, which Maven Central serves only as an Android AAR.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

/** A finished task: it holds [result], or failed with [exception]. */
class Task<T>(val result: T?, val exception: Exception? = null) {
    val isSuccessful get() = exception == null

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        executor.execute { listener.onComplete(this) }
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
