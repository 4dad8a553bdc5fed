/*
 * Exercises DispatchRunnable, which runs one behavior chosen by an integer opcode over an untyped
 * payload. Each test builds the payload an opcode expects and then checks its effects. Most tests
 * call run directly on the test thread; others route work through a TaskQueue, a scheduler or
 * extra threads and wait on that executor before asserting. Several tests run an opcode twice to
 * check that the second run does nothing, keeps earlier state or fails.
 */
package dispatch

import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.ProcessLifecycleOwner
import auth.Account
import base.Action
import channels.SubscriberKey
import codecs.PendingCall
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.local.*
import com.google.firebase.messaging.FirebaseMessaging
import core.*
import devices.*
import executors.SerialExecutor
import functions.AsyncFunction
import holders.Holder
import misc.Token
import mutations.BatchEntry
import registry.Registrar
import remote.*
import resources.*
import shared.*
import state.Toggle
import sync.*
import ui.DrawnReporter
import ui.Host
import util.TaskQueue
import util.TimerKind
import work.*
import java.io.IOException
import java.util.Collections
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.*

class DispatchRunnableTest {
    // Builds a fresh runnable per call, so repeated runs share only the payload's state.
    private fun run(payload: Any?, opcode: Int) = DispatchRunnable(payload, opcode).run()

    @Test
    fun oneCallJobs() {
        // Each one-method payload records its opcode, so the list shows each ran exactly once and
        // in call order.
        val calls = ArrayList<Int>()
        run(Refresher { calls.add(1) }, 1)
        run(Action { calls.add(3) }, 3)
        run(Poller { calls.add(5) }, 5)
        run(Handle { calls.add(8) }, 8)
        run(Releaser { calls.add(10) }, 10)
        run(PendingCall { calls.add(12) }, 12)
        val reporter = DrawnReporter().apply { pendingAction = Runnable { calls.add(27) } }
        run(reporter, 27)
        // The second run must not perform the reporter's action again: 27 appears only once.
        run(reporter, 27)
        assertEquals(listOf(1, 3, 5, 8, 10, 12, 27), calls)
        val toggle = Toggle()
        // Opcode 15 leaves a fresh toggle disabled.
        run(toggle, 15)
        assertFalse(toggle.enabled)
        val future = FutureTask {}
        // Opcode 20 cancels a FutureTask that has not run; its empty body never runs.
        run(future, 20)
        assertTrue(future.isCancelled)
        val host = Host()
        run(host, 28)
        assertTrue(host.ready)
        run(Token(), 14)
        // Opcode 14 accepts a Token, but a Host payload fails with ClassCastException.
        assertFailsWith<ClassCastException> { run(host, 14) }
    }

    @Test
    fun pendingItemIsDispatchedOnce() {
        val items = ArrayList<Any>()
        val dispatcher = PendingDispatcher { items.add(it) }
        // Both fields are set, so opcode 0 has an item to dispatch and a task to clear.
        dispatcher.pendingItem = "item"
        dispatcher.scheduledTask = "task"
        run(dispatcher, 0)
        // The second run finds pendingItem null and dispatches nothing, which is why items holds
        // one element.
        run(dispatcher, 0)
        assertEquals(listOf<Any>("item"), items)
        assertNull(dispatcher.pendingItem)
        assertNull(dispatcher.scheduledTask)
    }

    @Test
    fun collectedInstancesAreReleased() {
        // A one-thread scheduler whose queue size counts pending delayed runs.
        val scheduler = ScheduledThreadPoolExecutor(1)
        val sent = ArrayList<Any?>()
        // The messenger records the last segment of the channel name and the decoded message
        // instead of sending; the reply callback is ignored.
        val api = InstanceManagerApi { channel, message, _ ->
            sent.add(channel.substringAfterLast('.') to InstanceManagerApi.codec().decode(message))
        }
        // Construction posts releaseRunnable once, leaving one task in the scheduler queue.
        val manager = InstanceManager(Holder(api), Handler(scheduler), 60_000)
        val instance = Any()
        val reference = TrackedReference(instance, manager.referenceQueue)
        // Registers identifier 7 in all three maps so a release pass has something to remove.
        manager.referenceIds[reference] = 7
        manager.weakInstances[7] = reference
        manager.strongInstances[7] = instance
        // enqueue puts the reference on referenceQueue directly, so no garbage collection is
        // needed while instance is still strongly held.
        reference.enqueue()
        // The pass sends removeStrongReference with [7L], empties the maps and posts itself again.
        manager.releaseRunnable.run()
        assertEquals(listOf<Any?>("removeStrongReference" to listOf(7L)), sent)
        assertTrue(manager.referenceIds.isEmpty() && manager.weakInstances.isEmpty() && manager.strongInstances.isEmpty())
        // Two pending tasks: the one from construction, still waiting its 60 seconds, and the one
        // this pass posted.
        assertEquals(2, scheduler.queue.size)
        manager.stopped = true
        // With stopped set, the pass does not repost, so the count stays at two.
        manager.releaseRunnable.run()
        assertEquals(2, scheduler.queue.size)
    }

    @Test
    fun sessionFinishesOnlyAnOpenConnection() {
        val session = Session(Connection(ConnectionState()))
        session.pendingTask = "task"
        // An open connection is finished and the session's pending task is cleared.
        run(session, 4)
        assertTrue(session.connection!!.state.completed)
        assertNull(session.pendingTask)
        val cancelled = ConnectionState().apply { this.cancelled = true }
        // A cancelled connection is left incomplete.
        run(Session(Connection(cancelled)), 4)
        assertFalse(cancelled.completed)
    }

    @Test
    fun triggerRunsTheJobOnTheWorkersExecutor() {
        val executor = Executors.newSingleThreadExecutor()
        var ranOn: Thread? = null
        run(Trigger(Worker(executor) { ranOn = Thread.currentThread() }), 6)
        // An empty task on the same single thread finishes only after the job queued before it, so
        // get() waits for the job.
        executor.submit {}.get()
        // The job ran on the executor's thread, not the test thread.
        assertTrue(ranOn != null && ranOn != Thread.currentThread())
    }

    @Test
    fun onlyAnEnabledHolderStartsASync() {
        val messaging = FirebaseMessaging()
        for (enabled in listOf(true, false)) {
            // A one-entry map yields a Map.Entry keyed by a SubscriberKey; enabled decides whether
            // a sync starts.
            val entry = mapOf(SubscriberKey(StateHolder(messaging, enabled = enabled)) to 1).entries.first()
            // This constructor takes a Registrar as its second argument instead of an opcode.
            DispatchRunnable(entry, Registrar()).run()
        }
        // Only the enabled pass counted a sync.
        assertEquals(1, messaging.syncs)
    }

    @Test
    fun loaderUpdatesAfterCancel() {
        var seen = false
        // Opcode 9 sets cancelled before calling update, so update sees true.
        run(object : Loader() { override fun update() { seen = cancelled } }, 9)
        assertTrue(seen)
    }

    @Test
    fun entriesAreStoppedOnTheMainThreadOnly() {
        val flagsAtStop = ArrayList<Boolean>()
        // Each call builds a fresh map of two entries that record their stopped flag at the moment
        // stop is called.
        fun entries() = EntryMap().apply {
            for (i in 1..2) put(i, object : Entry() { override fun stop() { flagsAtStop.add(stopped) } })
        }
        val map = entries()
        // The map rides in the TaskHolder's third slot.
        run(TaskHolder(null, null, map), 11)
        // Both entries were unmarked when stopped and marked afterwards, so the flag is set after
        // stop is called.
        assertEquals(listOf(false, false), flagsAtStop)
        assertTrue(map.values.all { it.stopped })
        var error: Throwable? = null
        // On a newly started thread the run is expected to fail with IllegalStateException;
        // runCatching carries the error back across join.
        thread { error = runCatching { run(TaskHolder(null, null, entries()), 11) }.exceptionOrNull() }.join()
        assertIs<IllegalStateException>(error)
    }

    @Test
    fun onlyASucceededTaskCommits() {
        val queue = TaskQueue()
        val documents = HashMap<String, Any?>()
        // One failing and one succeeding operation share the same document map.
        for ((key, failure) in listOf("lost" to IOException(), "kept" to null)) {
            // Each operation buffers its key in the TransactionContext it is given, then returns a
            // finished Task, failed for lost.
            val operation = AsyncFunction { (it as TransactionContext).set(key, 1); Task<Any?>(null, failure) }
            run(Runner(Backend(documents), operation, queue), 13)
        }
        // Waits for work queued on the TaskQueue, since its single thread runs tasks in order.
        queue.executor.submit {}.get()
        // Only kept reached the documents; the failed task's writes were never committed.
        assertEquals(mapOf<String, Any?>("kept" to 1), documents)
    }

    @Test
    fun openStreamSchedulesOneIdleTask() {
        val stream = Stream(TaskQueue(), TimerKind.INDEX_BACKFILL)
        // A nonzero delay lets the test see that opening resets the backoff.
        stream.backoff.delay = 500
        run(StreamCallback(stream), 16)
        val idle = stream.delayedTask
        // A second open keeps the existing idle task rather than scheduling another.
        run(StreamCallback(stream), 16)
        assertEquals(StreamState.Open, stream.state)
        assertEquals(0, stream.backoff.delay)
        assertNotNull(idle)
        assertSame(idle, stream.delayedTask)
    }

    @Test
    fun timeoutGoesOfflineOnlyFromUnknown() {
        val heard = ArrayList<NetworkState>()
        val tracker = StateTracker { heard.add(it) }
        // A pending timer, so the test can see opcode 17 clear it.
        tracker.timeoutTask = "timer"
        // From UNKNOWN the timeout moves to OFFLINE and the listener hears it once.
        run(tracker, 17)
        assertNull(tracker.timeoutTask)
        assertEquals(NetworkState.OFFLINE, tracker.state)
        assertEquals(listOf(NetworkState.OFFLINE), heard)
        // From OFFLINE the same run fails with AssertionError.
        assertFailsWith<AssertionError> { run(tracker, 17) }
    }

    @Test
    fun devicesActOnlyInTheirState() {
        val calls = ArrayList<String>()
        // The device records its calls, so the test sees which hook each opcode invoked.
        class TestDevice(state: DeviceState) : Device(state) {
            override fun open(retry: Boolean) { calls.add("open $retry") }
            override fun onOpened() { calls.add("opened") }
        }
        // Opcode 18 opens, without retry, only a device pending open; opcode 19 reports opened
        // only for an opened device, so two of these four runs add nothing.
        run(DeviceOpener(TestDevice(DeviceState.PENDING_OPEN)), 18)
        run(DeviceOpener(TestDevice(DeviceState.OPENED)), 18)
        run(DeviceRef(TestDevice(DeviceState.OPENED)), 19)
        run(DeviceRef(TestDevice(DeviceState.PENDING_OPEN)), 19)
        assertEquals(listOf("open false", "opened"), calls)
    }

    @Test
    fun stopFollowsPause() {
        val owner = ProcessLifecycleOwner()
        // With both counters at zero, opcode 21 sends ON_PAUSE before ON_STOP and sets both flags.
        run(owner, 21)
        assertEquals(listOf(Event.ON_PAUSE, Event.ON_STOP), owner.registry.events)
        assertTrue(owner.pauseSent && owner.stopSent)
        // A resumed counter of 1 keeps both events from being sent.
        val resumed = ProcessLifecycleOwner().apply { resumedCounter = 1 }
        run(resumed, 21)
        assertTrue(resumed.registry.events.isEmpty())
        assertFalse(resumed.stopSent)
    }

    @Test
    fun throwablesAreRethrownWrapped() {
        val oom = OutOfMemoryError()
        // An Error surfaces as an OutOfMemoryError whose cause is the original.
        assertSame(oom, assertFailsWith<OutOfMemoryError> { run(oom, 22) }.cause)
        val io = IOException()
        // A checked exception surfaces as a RuntimeException wrapping it.
        assertSame(io, assertFailsWith<RuntimeException> { run(io, 22) }.cause)
    }

    @Test
    fun scheduledTaskRunsOnceOnTheQueue() {
        val queue = TaskQueue()
        var runs = 0
        // schedule runs on the queue thread, so the zero-delay timer cannot fire before
        // holder.second is stored.
        val holder = queue.executor.submit(Callable { queue.schedule(TimerKind.INDEX_BACKFILL, 0) { runs++ } }).get()
        // Runs again on the queue after the timer's own run; the task still ran once and the
        // future slot is cleared.
        queue.executor.submit { run(holder, 23) }.get()
        assertEquals(1, runs)
        assertNull(holder.second)
        // Off the queue thread the run fails with IllegalStateException.
        assertFailsWith<IllegalStateException> { run(holder, 23) }
    }

    @Test
    fun backfillIndexesNewDocumentsAndReschedules() {
        val persistence = Persistence()
        persistence.remoteDocuments["a"] = 1
        val backfiller = IndexBackfiller(persistence)
        // The queue goes in the second slot and the backfiller in the third.
        val holder = TaskHolder(null, TaskQueue(), backfiller)
        run(holder, 24)
        persistence.remoteDocuments["b"] = 2
        // The first pass indexes a; after b arrives, the second pass indexes only b, one document
        // each time.
        run(holder, 24)
        assertEquals(setOf<Any?>("a", "b"), backfiller.indexed)
        // The first slot now holds a TaskHolder whose task is a DispatchRunnable over this same
        // holder, so the pass repeats.
        assertSame(holder, ((holder.first as TaskHolder).first as DispatchRunnable).payload)
    }

    @Test
    fun garbageCollectionDropsTheOldestAndReschedules() {
        val persistence = Persistence()
        for (key in listOf("a", "b", "c")) persistence.remoteDocuments[key] = key
        // The owner slot holds a collector that keeps one document, the target holds the store and
        // the queue is used for rescheduling.
        val holder = StateHolder(GarbageCollector(1), LocalStore(persistence), TaskQueue())
        run(holder, 25)
        // With 3 documents and limit 1, collect removes the oldest 3 - 1 = 2 keys, a and b,
        // leaving c.
        assertEquals(listOf<Any?>("c"), persistence.remoteDocuments.keys.toList())
        assertTrue(holder.active)
        // As with backfill, the next pass is a runnable over this holder, kept in task.
        assertSame(holder, ((holder.task as TaskHolder).first as DispatchRunnable).payload)
    }

    @Test
    fun migrationBuildsOverlaysOnlyWhenPending() {
        val persistence = Persistence()
        val alice = Account("alice")
        val bob = Account("bob")
        // Alice has two batches that both write a; bob has one batch.
        persistence.mutationQueue(alice, persistence.indexManager(alice)).batches += listOf(BatchEntry(mapOf("a" to 1)), BatchEntry(mapOf("a" to 2, "b" to 3)))
        persistence.mutationQueue(bob, persistence.indexManager(bob)).batches += BatchEntry(mapOf("c" to 4))
        for (uid in listOf("alice", "bob")) persistence.execute("INSERT INTO mutation_queues (uid) VALUES (?)", uid)
        // Without a BUILD_OVERLAYS row the migration builds nothing.
        run(OverlayMigration(persistence), 26)
        assertTrue(persistence.overlayCache(alice).isEmpty())
        persistence.execute("INSERT INTO data_migrations (migration_name) VALUES (?)", "BUILD_OVERLAYS")
        run(OverlayMigration(persistence), 26)
        // With the row present, each key gets the newest batch's write: alice's a is 2 from her
        // second batch, not 1.
        assertEquals(mapOf<Any?, Any?>("a" to 2, "b" to 3), persistence.overlayCache(alice))
        assertEquals(mapOf<Any?, Any?>("c" to 4), persistence.overlayCache(bob))
        // No data_migrations rows remain after the overlays are built.
        assertFalse(persistence.query("SELECT migration_name FROM data_migrations").cursor().use { it.moveToNext() })
    }

    @Test
    fun serialExecutorRunsEveryTaskAloneAndInOrder() {
        // Four pool threads could run tasks in parallel; the serial executor must still run them
        // one at a time.
        val serial = SerialExecutor(Executors.newFixedThreadPool(4))
        val order = Collections.synchronizedList(ArrayList<Int>())
        val active = AtomicInteger()
        val done = CountDownLatch(100)
        val submitters = (0 until 4).map { t ->
            thread {
                for (i in 0 until 25) serial.execute {
                    // A task records its number only when it is the sole active task, so any
                    // overlap leaves a gap that the final check catches.
                    if (active.incrementAndGet() == 1) order.add(t * 25 + i)
                    active.decrementAndGet()
                    done.countDown()
                }
            }
        }
        // Joins the submitters so all 100 tasks are queued before waiting.
        submitters.forEach { it.join() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // Interleaving across submitters is free, but each submitter's 25 tasks must all appear in
        // submission order; thread 2, for example, must record 50 through 74.
        for (t in 0 until 4) assertEquals((t * 25 until t * 25 + 25).toList(), order.filter { it / 25 == t })
    }
}
