// Stand-in for the messaging client with the obfuscated members that opcode 7 calls; no published
// jar has them. It counts the token syncs it is asked to start.
package com.google.firebase.messaging

class FirebaseMessaging {
    var syncs = 0

    fun k() {
        syncs++
    }

    companion object {
        val l = Any()
    }
}
