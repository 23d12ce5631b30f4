/*
 * An empty marker interface that declares no members.
 */
package store

interface StoreHandle
