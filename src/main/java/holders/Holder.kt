/*
 * A single mutable slot of any type; null is allowed.
 */
package holders

class Holder(var value: Any?)
