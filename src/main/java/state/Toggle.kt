/*
 * A flag that starts enabled and stays so until set false.
 */
package state

class Toggle {
    var enabled = true
}
