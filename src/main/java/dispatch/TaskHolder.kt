/*
 * Payload types that DispatchRunnable unpacks and reads or fills. A dispatcher forwards items to
 * its target, and a three-slot holder carries a task, its scheduled future and its queue. A
 * listener commits a buffered transaction once its Task succeeds, and an assertion helper throws
 * on false.
 */
package dispatch

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.local.GarbageCollector
import com.google.firebase.firestore.local.LocalStore
import devices.Device
import sync.TransactionContext
import java.util.function.Supplier

/**
 * Forwards each item to target; callers set and clear pendingItem and scheduledTask themselves.
 */
class PendingDispatcher(private val target: (Any) -> Unit) {
    val lock = Any()
    var scheduledTask: Any? = null
    var pendingItem: Any? = null

    fun dispatch(item: Any) = target(item)
}

fun interface Refresher {
    fun refresh()
}

/** Passes the decoded reply on to [reply]. */
class CallbackAdapter(val reply: (Any?) -> Unit, val index: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) = reply(result)
}

/**
 * TaskQueue.schedule puts the task in first, the scheduled future in second and the queue in
 * third; reset clears only the future.
 */
class TaskHolder(var first: Any?, var second: Any?, var third: Any?) {
    fun reset() {
        second = null
    }
}

/** Index 7: commits the transaction in [second] once the task succeeds. Index 14: runs the collector [second] on the local store [first]. */
class IndexedCallback(val index: Int, val first: Any?, val second: Any?) : OnCompleteListener<Any?>, Supplier<Any?> {
    override fun onComplete(task: Task<Any?>) {
        // A failed task commits nothing, so its buffered writes never reach the connection.
        if (task.isSuccessful) {
            (second as TransactionContext).commit()
        }
    }

    override fun get() = (second as GarbageCollector).collect(first as LocalStore)
}

class DeviceRef(val device: Device)

object Assert {
    /**
     * Throws AssertionError, not IllegalStateException, when condition is false.
     */
    fun isTrue(message: String, condition: Boolean) {
        if (!condition) throw AssertionError(message)
    }
}
