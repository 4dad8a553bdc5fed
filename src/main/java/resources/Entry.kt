/*
 * Abstract entries and loaders carry flags set around stop and update; Handle and Releaser are
 * one-method callbacks.
 */
package resources

abstract class Entry {
    var stopped = false

    abstract fun stop()
}

class EntryMap : HashMap<Any?, Entry>()

fun interface Handle {
    fun close()
}

abstract class Loader {
    var cancelled = false

    abstract fun update()
}

fun interface Releaser {
    fun release()
}
