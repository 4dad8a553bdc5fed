/*
 * A single-thread scheduled executor that remembers its thread, so callers can assert they run on
 * it. It also holds a FINE-level logger and the timer kinds. schedule wraps a task in a TaskHolder
 * and schedules a DispatchRunnable over that holder.
 */
package util

import dispatch.DispatchRunnable
import dispatch.TaskHolder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

object DebugLog {
    private val logger = Logger.getLogger("dispatch")

    /**
     * The message is built inside the lambda, so format runs only when FINE is loggable.
     */
    fun debug(tag: String, format: String, vararg args: Any?) = logger.log(Level.FINE) { "$tag: " + format.format(*args) }
}

enum class TimerKind { INDEX_BACKFILL, GARBAGE_COLLECTION }

/** Runs its tasks on one daemon thread. */
class TaskQueue {
    private var thread: Thread? = null
    /**
     * The factory records the thread it creates; with one thread, this is the thread verifyOnQueue
     * compares against.
     */
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task).also { it.isDaemon = true; thread = it }
    }

    fun verifyOnQueue() = check(Thread.currentThread() == thread) { "Not on the task queue" }

    fun schedule(kind: TimerKind, delayMillis: Long, task: Runnable): TaskHolder {
        val holder = TaskHolder(task, null, this)
        // The future is stored only after schedule returns; calling schedule on the queue thread
        // keeps the timer from firing before this assignment.
        holder.second = executor.schedule(DispatchRunnable(holder, 23), delayMillis, TimeUnit.MILLISECONDS)
        return holder
    }
}
