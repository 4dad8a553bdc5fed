// Stand-in for the obfuscated local-store classes of the document database that opcodes 24-26 use;
// that library is not served. Its SQL runs for real on an in-memory SQLite database.
package com.google.firebase.firestore.local

import auth.Account
import sync.Runner
import java.io.Closeable
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.util.function.Supplier

/** Persistence. */
class V_2 {
    private val db: Connection = DriverManager.getConnection("jdbc:sqlite::memory:")
    val f = RemoteDocuments()
    private val queues = HashMap<Account, Runner>()
    private val overlays = HashMap<Account, MutableMap<Any?, Any?>>()

    init {
        db.createStatement().use {
            it.executeUpdate("CREATE TABLE data_migrations (migration_name TEXT)")
            it.executeUpdate("CREATE TABLE mutation_queues (uid TEXT)")
        }
    }

    fun M(sql: String) = Query(db, sql)

    fun L(sql: String, vararg args: Any?) = db.prepareStatement(sql).use { statement ->
        args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
        statement.executeUpdate()
    }

    /** Runs [action] in one transaction and returns its result. */
    fun x(label: String, action: Supplier<*>): Any? {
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

    fun k(user: Account) = IndexManager(user)

    fun l(user: Account, indexManager: IndexManager) = queues.getOrPut(user) { Runner(this, null, null) }

    fun j(user: Account) = overlays.getOrPut(user) { HashMap() }
}

class IndexManager(val user: Account)

/** Remote documents, oldest first. */
class RemoteDocuments : LinkedHashMap<Any?, Any?>() {
    fun z(keys: Collection<Any?>) = keys.associateWith { get(it) }
}

class Query(private val db: Connection, private val sql: String) {
    fun H(row: (Cursor) -> Unit) = Z().use { while (it.moveToNext()) row(it) }

    fun Z() = Cursor(db.createStatement().executeQuery(sql))
}

class Cursor(private val rows: ResultSet) : Closeable {
    fun moveToNext() = rows.next()

    fun getString(column: Int): String = rows.getString(column + 1)

    override fun close() = rows.statement.close()
}

class Z_2(val a: V_2)

/** Sets found[0] when the row names BUILD_OVERLAYS. */
class M_2(val found: Array<Boolean>, val index: Int) : (Cursor) -> Unit {
    override fun invoke(row: Cursor) {
        if (row.getString(0) == "BUILD_OVERLAYS") found[0] = true
    }
}

/** Overlay builder. */
class a0_2(val overlays: RemoteDocuments, val mutationQueue: Runner, val overlayCache: MutableMap<Any?, Any?>, val indexManager: IndexManager) {
    /** Saves, for each document key, the write of the newest batch touching it. */
    fun n(documents: Map<Any?, Any?>) {
        for (key in documents.keys) {
            val batch = mutationQueue.loadBatches().lastOrNull { it.writes.containsKey(key as String) } ?: continue
            overlayCache[key] = batch.writes[key]
        }
    }
}

/** Index backfiller. */
class e(val b: V_2) {
    val indexed = HashSet<Any?>()

    /** Indexes the documents not indexed yet and returns how many. */
    fun a() = b.f.keys.count { indexed.add(it) }

    companion object {
        val g = 60_000L
    }
}

/** Local store. */
class q(val a: V_2)

/** Garbage collector keeping the newest [limit] documents. */
class w_2(val limit: Int) {
    fun a(store: q): u_2 {
        val documents = store.a.f
        val removed = documents.keys.take((documents.size - limit).coerceAtLeast(0))
        removed.forEach { documents.remove(it) }
        return u_2(removed)
    }

    companion object {
        val d = 300_000L
    }
}

class u_2(val removed: List<Any?>)
