/*
 * Identifies a user by uid; equal uids make equal map keys.
 */
package auth

data class Account(val uid: String)
