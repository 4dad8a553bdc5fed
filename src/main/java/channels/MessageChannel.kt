package channels

import codecs.MessageEncoder
import core.StateHolder

/** The other side of a channel; the library's caller hands it in. */
fun interface Messenger {
    fun send(channel: String, message: ByteArray, reply: (ByteArray?) -> Unit)
}

class MessageChannel<T>(val messenger: Messenger, val name: String, val codec: MessageEncoder<T>, val taskQueue: Any?) {
    fun send(message: T, callback: ((T?) -> Unit)?) {
        messenger.send(name, codec.encode(message)) { reply -> callback?.invoke(reply?.let(codec::decode)) }
    }
}

class SubscriberKey(val state: StateHolder)
