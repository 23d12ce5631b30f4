package database

/** A database of a project. */
data class DatabaseId(val projectId: String, val database: String)

/**
 * A marker type with no members; implementations carry their own state.
 */
interface DatabaseHandle
