/*
 * Mutable state records: finish marks a connection completed without checking cancelled, and
 * StateHolder carries an optional owner, target, queue and enabled flag.
 */
package core

class ConnectionState {
    var completed = false
    var cancelled = false
}

class Connection(val state: ConnectionState) {
    fun finish() {
        state.completed = true
    }
}

class StateHolder(val owner: Any?, val target: Any? = null, val queue: Any? = null, private val enabled: Boolean = true) {
    var active = false
    var task: Any? = null

    fun isEnabled() = enabled
}
