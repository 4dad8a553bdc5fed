/*
 * Declares a two-way byte codec and a no-argument completion callback.
 */
package codecs

interface MessageEncoder<T> {
    fun encode(message: T): ByteArray

    fun decode(bytes: ByteArray): T
}

fun interface PendingCall {
    fun complete()
}
