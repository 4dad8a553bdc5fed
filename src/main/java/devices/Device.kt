/*
 * Devices carry a mutable open state and abstract open and opened hooks.
 */
package devices

enum class DeviceState { PENDING_OPEN, OPENED }

abstract class Device(var state: DeviceState) {
    abstract fun open(retry: Boolean)

    abstract fun onOpened()
}

class DeviceOpener(val device: Device)
