package sync

import mutations.BatchEntry

enum class NetworkState { UNKNOWN, OFFLINE }

/** Runs [operation] on [datastore] from [queue]; also serves as a user's mutation queue. */
class Runner(val datastore: Any?, val operation: Any?, val queue: Any?) {
    val batches = ArrayList<BatchEntry>()

    fun loadBatches() = batches
}

/** Buffers writes until [commit] applies them to [connection]. */
class TransactionContext(private val connection: MutableMap<String, Any?>) {
    private val writes = HashMap<String, Any?>()

    fun set(key: String, value: Any?) {
        writes[key] = value
    }

    fun commit() = connection.putAll(writes)
}
