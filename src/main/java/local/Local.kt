package local

import common.Datastore

/** A query's target: the documents of [collectionId] under [parent], ordered by [orderBy]. */
data class Target(val parent: String, val collectionId: String, val orderBy: List<String>)

class QuerySpec(val parent: String, val collectionId: String, val sortOrder: List<String>) {
    /**
     * Null until something assigns it.
     */
    var cachedTarget: Target? = null

    /**
     * The order comes from the argument, so it can differ from sortOrder.
     */
    fun toTarget(sortOrder: List<String>) = Target(parent, collectionId, sortOrder)
}

/** Whether the client reaches the backend, and through which datastore. */
class NetworkState(val isOnline: Boolean, val datastore: Datastore?)

/**
 * Volatile, so a state swapped on one thread is seen by readers on others.
 */
class RemoteStore(@Volatile @JvmField var state: NetworkState)

class QueryClient(@JvmField val remoteStore: RemoteStore)
