// Stand-in for the obfuscated lifecycle classes that opcode 21 drives; no published jar has them.
package androidx.lifecycle

enum class n_2 { ON_PAUSE, ON_STOP }

/** Records the events it receives, in order. */
class EventRegistry {
    val events = ArrayList<n_2>()

    fun e(event: n_2) {
        events.add(event)
    }
}

/** [a] started count, [b] resumed count, [c] pause sent, [d] stop sent. */
class I_2 {
    var a = 0
    var b = 0
    var c = false
    var d = false
    val f = EventRegistry()
}
