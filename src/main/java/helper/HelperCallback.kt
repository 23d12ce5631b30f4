package helper

/**
 * Declares no members; implementations add their own callbacks.
 */
interface HelperCallback
