/*
 * Acts as one Runnable that carries a number of small deferred jobs, chosen by an integer opcode
 * and applied to an untyped payload that each branch casts to the type it expects. Callers build
 * an instance with a payload and opcode and hand it to an executor, handler or task queue, and run
 * then takes exactly one branch. Several branches schedule a new DispatchRunnable with the same
 * payload and opcode, so index backfill, garbage collection and serial execution repeat without a
 * separate timer object. A payload of the wrong type for its opcode fails with a
 * ClassCastException at the cast.
 */
package dispatch

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import auth.Account
import base.Action
import channels.MessageChannel
import channels.SubscriberKey
import codecs.MessageEncoder
import codecs.PendingCall
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.local.*
import com.google.firebase.messaging.FirebaseMessaging
import core.ConnectionState
import core.StateHolder
import devices.Device
import devices.DeviceOpener
import devices.DeviceState
import executors.SerialExecutor
import functions.AsyncFunction
import futures.CancellableFuture
import helpers.Utils
import holders.Holder
import misc.Token
import mutations.BatchEntry
import registry.Registrar
import remote.Backend
import remote.StateTracker
import remote.Stream
import remote.StreamCallback
import remote.StreamState
import remote.StreamTask
import resources.Entry
import resources.EntryMap
import resources.Handle
import resources.Loader
import resources.Releaser
import shared.InstanceManager
import shared.InstanceManagerApi
import shared.RemoveReferenceReply
import shared.SwitchTask
import shared.TrackedReference
import state.Toggle
import sync.NetworkState
import sync.Runner
import sync.TransactionContext
import tasks.TaskRunnable
import ui.DrawnReporter
import ui.Host
import util.DebugLog
import util.TaskQueue
import util.TimerKind
import work.Poller
import work.Session
import work.Trigger

import java.util.AbstractMap
import java.util.concurrent.ScheduledFuture

/** Runs one of several small deferred tasks, picked by [opcode], against [payload]. */
class DispatchRunnable(val payload: Any?, val opcode: Int) : Runnable {
    /**
     * Fixes the opcode at 7, so run reads the entry's key as a SubscriberKey.
     */
    constructor(entry: Map.Entry<*, *>, registrar: Registrar) : this(entry, 7)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Opcodes 0 through 28 each have a branch. Any other value falls to the else branch,
        // including 29, which the serial branch uses to resubmit itself.
        when (this.opcode) {
            0 -> {
                val dispatcher = payload as PendingDispatcher
                // scheduledTask and pendingItem are both changed inside the dispatcher's lock. The
                // item is set to null before dispatch, so the item handed on is no longer pending,
                // and with no pending item the run only clears scheduledTask.
                synchronized(dispatcher.lock) {
                    dispatcher.scheduledTask = null
                    val pending = dispatcher.pendingItem
                    if (pending != null) {
                        dispatcher.pendingItem = null
                        dispatcher.dispatch(pending)
                    }
                }
            }
            1 -> {
                (payload as Refresher).refresh()
            }
            2 -> {
                // Drops identifiers of collected instances, then schedules the next pass.
                val manager = payload as InstanceManager
                // Once the manager is stopped, the branch returns without polling or reposting,
                // which ends the periodic cleanup.
                if (manager.stopped) {
                    return
                }
                while (true) {
                    // poll does not block, so the loop drains only references already enqueued and
                    // stops at the first null.
                    val reference = manager.referenceQueue.poll() as TrackedReference? ?: break

                    val map = manager.referenceIds as MutableMap<Any?, Any?>
                    // A reference with no recorded identifier is skipped. Removing it from
                    // referenceIds here means a later pass over the same reference finds nothing.
                    val identifier = map.remove(reference) as Long?

                    if (identifier != null) {
                        // The identifier is dropped from both the weak and strong tables before
                        // the message goes out over the channel.
                        manager.weakInstances.remove(identifier)
                        manager.strongInstances.remove(identifier)
                        val callbacks: Holder = manager.callbacks
                        val api = callbacks.value as InstanceManagerApi
                        val reply = RemoveReferenceReply(0, identifier)
                        // Sends the identifier as a one-element list over the named channel with
                        // the InstanceManagerApi codec. The reply goes to a CallbackAdapter with
                        // opcode 2 wrapping a RemoveReferenceReply.
                        MessageChannel<Any?>(
                            api.messenger,
                            "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                            InstanceManagerApi.codecs.codec() as MessageEncoder<Any?>,
                            null
                        ).send(Utils.listOf(identifier), CallbackAdapter(reply, 2))
                    }
                }

                // Reposts releaseRunnable after clearInterval, so cleanup repeats until stopped is
                // set.
                manager.handler.postDelayed(manager.releaseRunnable, manager.clearInterval)
                return
            }
            3 -> {
                (payload as Action).perform()
            }
            4 -> {
                val session = payload as Session
                val connection = session.connection
                // A null connection skips straight to clearing pendingTask.
                if (connection != null) {
                    val connectionState = connection.state as ConnectionState
                    // finish is called only while the connection is neither completed nor
                    // cancelled, so an already settled connection is left as it is.
                    if (!connectionState.completed && !connectionState.cancelled) {
                        connection.finish()
                    }
                }
                // pendingTask is cleared in every case, including when no connection existed.
                session.pendingTask = null
                return
            }
            5 -> {
                (payload as Poller).poll()
            }
            6 -> {
                val worker = (payload as Trigger).target
                // Hands the work to the target's own executor as a TaskRunnable with opcode 18
                // instead of running it on the current thread.
                worker.executor.submit(TaskRunnable(worker, 18))
            }
            7 -> {
                val holder: StateHolder = ((payload as Map.Entry<*, *>).key as SubscriberKey).state
                // A disabled holder ends the branch before its owner is touched.
                if (!holder.isEnabled()) {
                    return
                }

                val firebaseMessaging = holder.owner as FirebaseMessaging
                FirebaseMessaging.l
                firebaseMessaging.k()
            }
            8 -> {
                (payload as Handle).close()
            }
            9 -> {
                val loader = payload as Loader
                // cancelled is set before update, so the update call already sees the
                // cancellation.
                loader.cancelled = true
                loader.update()
            }
            10 -> {
                (payload as Releaser).release()
            }
            11 -> {
                // With no EntryMap the branch does nothing. Otherwise every entry is stopped and
                // then marked stopped.
                val map = (payload as TaskHolder).third as EntryMap?
                if (map != null) {
                    val iterator = (map as AbstractMap<*, *>).values.iterator()
                    while (iterator.hasNext()) {
                        val entry = iterator.next() as Entry
                        Utils.checkThread()
                        entry.stop()
                        entry.stopped = true
                    }
                    return
                }
                return
            }
            12 -> {
                (payload as PendingCall).complete()
            }
            13 -> {
                val runner = payload as Runner
                val backend = runner.datastore as Backend
                // A fresh TransactionContext over the backend connection is passed to the
                // operation. The resulting Task completes on the runner's queue executor through
                // an IndexedCallback with opcode 7 that holds the runner and this transaction.
                val transaction = TransactionContext(backend.connection)
                ((runner.operation as AsyncFunction).call(transaction) as Task<Any?>)
                    .addOnCompleteListener((runner.queue as TaskQueue).executor, IndexedCallback(7, runner, transaction))
            }
            14 -> {
                payload as Token
            }
            15 -> {
                (payload as Toggle).enabled = false
            }
            16 -> {
                val callback = payload as StreamCallback
                val stream = callback.stream
                // The identity hash is printed in hex, so a hash of 255 logs as (ff).
                DebugLog.debug(stream.javaClass.simpleName, "(%x) Stream is open", System.identityHashCode(stream))
                stream.state = StreamState.Open
                // The backoff is reset once the stream reports open.
                stream.backoff.reset()
                // An idle timer is scheduled only if none is pending, so repeated open callbacks
                // don't stack timers. It runs a StreamTask with opcode 1 after Stream.idleDelay.
                if (stream.delayedTask == null) {
                    stream.delayedTask = stream.queue.schedule(stream.timerKind, Stream.idleDelay, StreamTask(stream, 1))
                }
            }
            17 -> {
                val tracker = payload as StateTracker
                // timeoutTask is cleared first, since this run is that timer firing.
                tracker.timeoutTask = null
                // Expects the state to still be UNKNOWN, because any earlier transition should
                // have cancelled this timer.
                Assert.isTrue(
                    "Timer should be canceled if we transitioned to a different state.",
                    tracker.state == NetworkState.UNKNOWN
                )
                tracker.report("Backend didn't respond within 10 seconds\n")
                tracker.setState(NetworkState.OFFLINE)
            }
            18 -> {
                val opener = payload as DeviceOpener
                // Opens only while the device is still PENDING_OPEN, so a run that arrives after
                // the state has moved on does nothing.
                if (opener.device.state == DeviceState.PENDING_OPEN) {
                    opener.device.open(false)
                }
            }
            19 -> {
                val ref = payload as DeviceRef
                // onOpened is called only if the device is OPENED at the moment this runs.
                if ((ref.device as Device).state == DeviceState.OPENED) {
                    (ref.device as Device).onOpened()
                }
            }
            20 -> {
                (payload as CancellableFuture<*>).cancel(true)
            }
            21 -> {
                val owner = payload as ProcessLifecycleOwner
                val registry = owner.registry
                // ON_STOP requires pauseSent, which is set when ON_PAUSE is dispatched, so a stop is never
                // sent before a pause.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // With resumedCounter 0 and startedCounter 0, one run sends ON_PAUSE then ON_STOP.
                // With resumedCounter 0 and startedCounter 1, it sends only ON_PAUSE.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            22 -> {
                val th = payload as Throwable
                // An OutOfMemoryError is rethrown as a new OutOfMemoryError with the original as
                // cause, which keeps the error type. Any other throwable is wrapped in a
                // RuntimeException. Either way this branch always throws.
                if (th is OutOfMemoryError) {
                    val oomErr = OutOfMemoryError("Firestore (26.1.0) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.")
                    oomErr.initCause(th)
                    throw oomErr
                }

                throw RuntimeException("Internal error in Cloud Firestore (26.1.0).", th)
            }
            23 -> {
                val holder = payload as TaskHolder
                (holder.third as TaskQueue).verifyOnQueue()
                // A null scheduled future means nothing runs. Otherwise the holder is reset before
                // the stored Runnable runs.
                if (holder.second as ScheduledFuture<*>? != null) {
                    holder.reset()
                    (holder.first as Runnable).run()
                }
            }
            24 -> {
                val holder = payload as TaskHolder
                val backfiller = holder.third as IndexBackfiller
                // The backfill runs inside a persistence transaction named Backfill Indexes, using
                // a SwitchTask with opcode 29. The transaction's result is read as the number of
                // documents written.
                val written = backfiller.persistence.runTransaction("Backfill Indexes", SwitchTask(backfiller, 29)) as Int
                DebugLog.debug("IndexBackfiller", "Documents written: %s", written)
                // The branch reschedules itself with the same holder, so backfill repeats at
                // IndexBackfiller.interval.
                holder.first = (holder.second as TaskQueue).schedule(
                    TimerKind.INDEX_BACKFILL,
                    IndexBackfiller.interval,
                    DispatchRunnable(holder, 24)
                )
            }
            25 -> {
                val holder = payload as StateHolder
                val localStore = holder.target as LocalStore
                val collector = holder.owner as GarbageCollector
                val results = localStore.persistence.runTransaction(
                    "Collect garbage",
                    IndexedCallback(14, localStore, collector)
                ) as CollectionResult
                // active is set to true only after the collection transaction returns and before
                // the next run is scheduled.
                holder.active = true
                // The branch reschedules itself with the same holder, so collection repeats at
                // GarbageCollector.interval.
                holder.task = (holder.queue as TaskQueue).schedule(
                    TimerKind.GARBAGE_COLLECTION,
                    GarbageCollector.interval,
                    DispatchRunnable(holder, 25)
                )
            }
            26 -> {
                // Runs the pending BUILD_OVERLAYS migration for every user with a mutation queue.
                val migration = payload as OverlayMigration
                // A one-element array lets the row callback passed to forEach set the flag from inside
                // the query.
                val found = arrayOf(false)
                val persistence = migration.persistence
                // Each migration_name row goes to a PendingMigrationCheck with opcode 1, which can
                // set found[0]. If no row sets it, the whole migration is skipped.
                persistence.query("SELECT migration_name FROM data_migrations")
                    .forEach(PendingMigrationCheck(found, 1))
                if (found[0]) {
                    val uids = HashSet<String>()
                    // All distinct uids are collected, and the cursor is closed by use, before any
                    // per-user work starts.
                    persistence.query("SELECT DISTINCT uid FROM mutation_queues").cursor().use { cursor ->
                        while (cursor.moveToNext()) {
                            uids.add(cursor.getString(0))
                        }
                    }
                    val remoteDocuments = persistence.remoteDocuments
                    for (uid in uids) {
                        val user = Account(uid)
                        // Each uid gets its own mutation queue, and later its own overlay cache,
                        // built from an Account for that uid.
                        val mutationQueue = persistence.mutationQueue(user, persistence.indexManager(user))
                        val keys = HashSet<Any?>()
                        val list = mutationQueue.loadBatches() as ArrayList<*>
                        // Keys from every batch in the user's queue merge into one set, so a key
                        // touched by three batches is loaded once.
                        for (batch in list) {
                            keys.addAll((batch as BatchEntry).keys())
                        }
                        val overlayCache = persistence.overlayCache(user)
                        // Overlays are built from the remote documents for exactly those keys.
                        OverlayBuilder(remoteDocuments, mutationQueue, overlayCache, persistence.indexManager(user))
                            .build(remoteDocuments.getAll(keys))
                    }
                    // The migration row is deleted only after every user has been processed. An
                    // exception partway through skips the delete, and the row stays pending.
                    persistence.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
            27 -> {
                val reporter = payload as DrawnReporter
                val runnable = reporter.pendingAction
                // The action runs before pendingAction is cleared. With no pending action the
                // branch does nothing.
                if (runnable != null) {
                    runnable.run()
                    reporter.pendingAction = null
                }
            }
            28 -> {
                Host.onReady(payload as Host)
            }
            else -> {
                // Runs one queued task at a time and resubmits itself while tasks remain.
                val serial = payload as SerialExecutor
                val executor = serial.executor
                val queue = serial.queue
                val running = serial.running
                // compareAndSet lets only one run drain at a time. A run that finds running
                // already true returns at once and relies on the active run to resubmit.
                if (running.compareAndSet(false, true)) {
                    try {
                        // At most one task is taken per run. An empty queue yields null and
                        // nothing runs.
                        queue.poll()?.run()
                    } finally {
                        // running is cleared in finally, so a task that throws still releases the
                        // flag and the resubmission check still happens.
                        running.set(false)
                        if (!queue.isEmpty()) {
                            // Resubmitting with opcode 29 reaches this else branch again. For
                            // example, three queued tasks take three executor hops, one task each.
                            executor.execute(DispatchRunnable(serial, 29))
                        }
                    }
                }
            }
        }
    }

}
