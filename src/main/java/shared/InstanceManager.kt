/*
 * Tracks objects under numeric identifiers with both weak and strong references, and releases
 * those whose weak reference has been queued. The constructor posts releaseRunnable once through
 * the handler's scheduler. As the tests check, each run reports queued identifiers over the
 * messenger as removeStrongReference, empties all three maps for them and reposts itself unless
 * stopped. The companion codec serializes messages with Java object streams.
 */
package shared

import channels.Messenger
import codecs.MessageEncoder
import com.google.firebase.firestore.local.IndexBackfiller
import dispatch.DispatchRunnable
import holders.Holder
import util.DebugLog
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.function.Supplier

/** Tracks instances by identifier; a pass every [clearInterval] drops those collected. */
class InstanceManager(val callbacks: Holder, val handler: Handler, val clearInterval: Long) {
    /**
     * Once true, a release pass no longer reposts itself.
     */
    var stopped = false
    /**
     * TrackedReferences built with this queue land here when their referent is collected or when
     * enqueue is called on them.
     */
    val referenceQueue = ReferenceQueue<Any>()
    /**
     * Reverse of weakInstances, mapping a reference back to its identifier.
     */
    val referenceIds = HashMap<TrackedReference, Long>()
    val weakInstances = HashMap<Long, TrackedReference>()
    /**
     * Keeps instances reachable until released; while an instance is held here, its weak reference
     * cannot be cleared by collection.
     */
    val strongInstances = HashMap<Long, Any>()
    val releaseRunnable = DispatchRunnable(this, 2)

    init {
        // Posted only here; each later pass is posted by the runnable itself.
        handler.postDelayed(releaseRunnable, clearInterval)
    }
}

class Handler(val scheduler: ScheduledExecutorService) {
    /**
     * delayMillis is read as milliseconds; the scheduler's ScheduledFuture is returned.
     */
    fun postDelayed(task: Runnable, delayMillis: Long) = scheduler.schedule(task, delayMillis, TimeUnit.MILLISECONDS)
}

class InstanceManagerApi(val messenger: Messenger) {
    companion object codecs {
        fun codec(): MessageEncoder<Any?> = object : MessageEncoder<Any?> {
            // use closes the object stream, which flushes its bytes before toByteArray reads them;
            // the message must be Serializable, and listOf(7L) comes back as an equal list.
            override fun encode(message: Any?): ByteArray =
                ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(message) } }.toByteArray()

            // Reads one object back; bytes that encode did not write fail with an IOException.
            override fun decode(bytes: ByteArray): Any? = ObjectInputStream(bytes.inputStream()).use { it.readObject() }
        }
    }
}

/**
 * A null reply is only logged at FINE; nothing is retried.
 */
class RemoveReferenceReply(val index: Int, val identifier: Long) : (Any?) -> Unit {
    override fun invoke(reply: Any?) {
        if (reply == null) {
            DebugLog.debug("InstanceManager", "No reply to removeStrongReference(%s)", identifier)
        }
    }
}

/** Runs the index backfiller's pass and returns how many documents it indexed. */
class SwitchTask(val payload: Any?, val opcode: Int) : Supplier<Any?> {
    override fun get() = (payload as IndexBackfiller).backfill()
}

/**
 * WeakReference keeps identity equality, so each reference is a distinct key in referenceIds.
 */
class TrackedReference(instance: Any, queue: ReferenceQueue<Any>) : WeakReference<Any>(instance, queue)
