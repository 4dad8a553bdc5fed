/*
 * onReady marks a host ready; DrawnReporter holds one optional pending runnable.
 */
package ui

class DrawnReporter {
    var pendingAction: Runnable? = null
}

class Host {
    var ready = false

    companion object {
        fun onReady(host: Host) {
            host.ready = true
        }
    }
}
