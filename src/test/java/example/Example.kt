/*
 * Runs three dispatch paths end to end and prints what each observed. A serial executor drains
 * three tasks in order, and a tracker timeout moves UNKNOWN to OFFLINE. An overlay migration then
 * builds overlays from two users' batches.
 */
package example

import auth.Account
import com.google.firebase.firestore.local.Persistence
import com.google.firebase.firestore.local.OverlayMigration
import dispatch.DispatchRunnable
import executors.SerialExecutor
import mutations.BatchEntry
import remote.StateTracker
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

fun main() {
    val pool = Executors.newFixedThreadPool(2)
    val drained = CountDownLatch(3)
    val ran = StringBuffer()
    val serial = SerialExecutor(pool)
    // Tasks run one at a time despite two pool threads, so ran reads first second third.
    for (name in listOf("first", "second", "third")) serial.execute { ran.append("$name "); drained.countDown() }
    // The latch ensures all three tasks ran before the pool is shut down and the result printed.
    drained.await()
    pool.shutdown()
    println("SerialExecutor drained its queue: $ran")

    val tracker = StateTracker { println("StateTracker listener heard $it") }
    println("StateTracker before the timeout: ${tracker.state}")
    // Opcode 17 from UNKNOWN sets OFFLINE, and the listener prints once.
    DispatchRunnable(tracker, 17).run()
    println("StateTracker after the timeout: ${tracker.state}")

    val persistence = Persistence()
    val batches = mapOf(
        "alice" to listOf(mapOf("docs/a" to "a by alice"), mapOf("docs/a" to "a again", "docs/b" to "b by alice")),
        "bob" to listOf(mapOf("docs/c" to "c by bob"))
    )
    for ((uid, writes) in batches) {
        persistence.mutationQueue(Account(uid), persistence.indexManager(Account(uid))).batches += writes.map(::BatchEntry)
        persistence.execute("INSERT INTO mutation_queues (uid) VALUES (?)", uid)
    }
    // Marks BUILD_OVERLAYS pending; without this row the migration builds nothing.
    persistence.execute("INSERT INTO data_migrations (migration_name) VALUES (?)", "BUILD_OVERLAYS")
    DispatchRunnable(OverlayMigration(persistence), 26).run()
    // alice gets docs/a as a again from her newer batch, plus docs/b; bob gets docs/c.
    for (uid in batches.keys) println("Overlays built for $uid: ${persistence.overlayCache(Account(uid))}")
    // Prints false once the migration has removed its row.
    val pending = persistence.query("SELECT migration_name FROM data_migrations").cursor().use { it.moveToNext() }
    println("BUILD_OVERLAYS still pending: $pending")
}
