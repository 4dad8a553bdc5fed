package functions

/** Returns a Task. */
fun interface AsyncFunction {
    fun call(input: Any?): Any?
}
