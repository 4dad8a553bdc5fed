// Stand-in for the lifecycle classes that opcode 21 drives; they are served only in Android AARs.
package androidx.lifecycle

/** Records the events it receives, in order. */
class EventRegistry {
    val events = ArrayList<Lifecycle.Event>()

    fun handleLifecycleEvent(event: Lifecycle.Event) {
        events.add(event)
    }
}

class ProcessLifecycleOwner {
    var startedCounter = 0
    var resumedCounter = 0
    var pauseSent = false
    var stopSent = false
    val registry = EventRegistry()
}
