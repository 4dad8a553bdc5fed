/*
 * An empty class; its instances differ only by identity.
 */
package misc

class Token
