/*
 * Aliases the standard Future, so any Future fits this name.
 */
package futures

typealias CancellableFuture<T> = java.util.concurrent.Future<T>
