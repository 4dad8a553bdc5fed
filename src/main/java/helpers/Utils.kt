/*
 * listOf returns a mutable ArrayList; checkThread throws unless the thread is named main.
 */
package helpers

object Utils {
    fun listOf(vararg items: Any?): List<Any?> = arrayListOf(*items)

    fun checkThread() = check(Thread.currentThread().name == "main") { "Must be called on the main thread" }
}
