/*
 * Writes keyed by string; keys returns the map's key set.
 */
package mutations

class BatchEntry(val writes: Map<String, Any?>) {
    fun keys() = writes.keys
}
