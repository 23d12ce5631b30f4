/*
 * Declares one call that delivers a payload tagged with a channel and an identifier.
 */
package sinks

interface ResultSink {
    fun deliver(payload: Any?, channel: String, identifier: String)
}
