/*
 * An empty class with no state or members.
 */
package registry

class Registrar
