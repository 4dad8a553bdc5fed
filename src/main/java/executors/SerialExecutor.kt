package executors

import dispatch.DispatchRunnable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Runs the tasks handed to it one at a time, in order, on [executor]. */
class SerialExecutor(val executor: Executor) : Executor {
    val queue = ConcurrentLinkedQueue<Runnable>()
    val running = AtomicBoolean()

    override fun execute(task: Runnable) {
        queue.add(task)
        executor.execute(DispatchRunnable(this, 29))
    }
}
