/*
 * Pairs a job with the executor it runs on; Trigger and Session wrap a worker or connection.
 */
package work

import core.Connection
import java.util.concurrent.ExecutorService

fun interface Poller {
    fun poll()
}

class Session(val connection: Connection?) {
    var pendingTask: Any? = null
}

class Worker(val executor: ExecutorService, val job: Runnable)

class Trigger(val target: Worker)
