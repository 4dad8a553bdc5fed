/*
 * Network and stream state. StateTracker calls its listener only when the state actually changes.
 * Stream keeps a backoff delay, an optional idle task and its open state, and StreamTask is that
 * idle task's body.
 */
package remote

import sync.NetworkState
import util.DebugLog
import util.TaskQueue
import util.TimerKind

/** The server's documents, handed in. */
class Backend(val connection: MutableMap<String, Any?>)

class StateTracker(private val listener: (NetworkState) -> Unit) {
    var timeoutTask: Any? = null
    var state = NetworkState.UNKNOWN
        private set

    /**
     * Logs at FINE under the StateTracker tag, hidden at default logging levels.
     */
    fun report(message: String) = DebugLog.debug("StateTracker", "%s", message)

    fun setState(newState: NetworkState) {
        // A repeated state is ignored: UNKNOWN to OFFLINE notifies once, OFFLINE to OFFLINE
        // notifies nothing.
        if (newState != state) {
            state = newState
            listener(newState)
        }
    }
}

enum class StreamState { Initial, Open }

class Backoff {
    var delay = 0L

    fun reset() {
        delay = 0
    }
}

/**
 * delayedTask holds the scheduled idle timer and is null when none is pending.
 */
class Stream(val queue: TaskQueue, val timerKind: TimerKind) {
    var state = StreamState.Initial
    val backoff = Backoff()
    var delayedTask: Any? = null

    companion object {
        /**
         * Sixty seconds, in milliseconds.
         */
        val idleDelay = 60_000L
    }
}

class StreamCallback(val stream: Stream)

/** The stream's idle timer: clears [Stream.delayedTask] and sets the stream back to Initial. */
class StreamTask(val stream: Stream, val opcode: Int) : Runnable {
    override fun run() {
        stream.delayedTask = null
        stream.state = StreamState.Initial
    }
}
