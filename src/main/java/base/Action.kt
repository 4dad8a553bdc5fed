/*
 * A callback whose perform takes no arguments and returns nothing.
 */
package base

fun interface Action {
    fun perform()
}
