package events

/**
 * Declares no members; it serves only as a type.
 */
interface EventHandle
