package tasks

import work.Worker

/** Runs the worker's job. */
class TaskRunnable(val payload: Any?, val opcode: Int) : Runnable {
    override fun run() = (payload as Worker).job.run()
}
