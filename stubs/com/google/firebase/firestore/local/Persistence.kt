// Stand-in for the local-store classes of the document database that opcodes 24-26 use;
// that library is not served. Its SQL runs for real on an in-memory SQLite database.
package com.google.firebase.firestore.local

import auth.Account
import sync.Runner
import java.io.Closeable
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.util.function.Supplier

class Persistence {
    private val db: Connection = DriverManager.getConnection("jdbc:sqlite::memory:")
    val remoteDocuments = RemoteDocuments()
    private val queues = HashMap<Account, Runner>()
    private val overlays = HashMap<Account, MutableMap<Any?, Any?>>()

    init {
        db.createStatement().use {
            it.executeUpdate("CREATE TABLE data_migrations (migration_name TEXT)")
            it.executeUpdate("CREATE TABLE mutation_queues (uid TEXT)")
        }
    }

    fun query(sql: String) = Query(db, sql)

    fun execute(sql: String, vararg args: Any?) = db.prepareStatement(sql).use { statement ->
        args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
        statement.executeUpdate()
    }

    /** Runs [action] in one transaction and returns its result. */
    fun runTransaction(label: String, action: Supplier<*>): Any? {
        db.autoCommit = false
        try {
            return action.get()
        } catch (t: Throwable) {
            db.rollback()
            throw t
        } finally {
            db.autoCommit = true
        }
    }

    fun indexManager(user: Account) = IndexManager(user)

    fun mutationQueue(user: Account, indexManager: IndexManager) = queues.getOrPut(user) { Runner(this, null, null) }

    fun overlayCache(user: Account) = overlays.getOrPut(user) { HashMap() }
}

class IndexManager(val user: Account)

/** Remote documents, oldest first. */
class RemoteDocuments : LinkedHashMap<Any?, Any?>() {
    fun getAll(keys: Collection<Any?>) = keys.associateWith { get(it) }
}

class Query(private val db: Connection, private val sql: String) {
    fun forEach(row: (Cursor) -> Unit) = cursor().use { while (it.moveToNext()) row(it) }

    fun cursor() = Cursor(db.createStatement().executeQuery(sql))
}

class Cursor(private val rows: ResultSet) : Closeable {
    fun moveToNext() = rows.next()

    fun getString(column: Int): String = rows.getString(column + 1)

    override fun close() = rows.statement.close()
}

class OverlayMigration(val persistence: Persistence)

/** Sets found[0] when the row names BUILD_OVERLAYS. */
class PendingMigrationCheck(val found: Array<Boolean>, val index: Int) : (Cursor) -> Unit {
    override fun invoke(row: Cursor) {
        if (row.getString(0) == "BUILD_OVERLAYS") found[0] = true
    }
}

class OverlayBuilder(val remoteDocuments: RemoteDocuments, val mutationQueue: Runner, val overlayCache: MutableMap<Any?, Any?>, val indexManager: IndexManager) {
    /** Saves, for each document key, the write of the newest batch touching it. */
    fun build(documents: Map<Any?, Any?>) {
        for (key in documents.keys) {
            val batch = mutationQueue.loadBatches().lastOrNull { it.writes.containsKey(key as String) } ?: continue
            overlayCache[key] = batch.writes[key]
        }
    }
}

class IndexBackfiller(val persistence: Persistence) {
    val indexed = HashSet<Any?>()

    /** Indexes the documents not indexed yet and returns how many. */
    fun backfill() = persistence.remoteDocuments.keys.count { indexed.add(it) }

    companion object {
        val interval = 60_000L
    }
}

class LocalStore(val persistence: Persistence)

/** Garbage collector keeping the newest [limit] documents. */
class GarbageCollector(val limit: Int) {
    fun collect(store: LocalStore): CollectionResult {
        val documents = store.persistence.remoteDocuments
        val removed = documents.keys.take((documents.size - limit).coerceAtLeast(0))
        removed.forEach { documents.remove(it) }
        return CollectionResult(removed)
    }

    companion object {
        val interval = 300_000L
    }
}

class CollectionResult(val removed: List<Any?>)
