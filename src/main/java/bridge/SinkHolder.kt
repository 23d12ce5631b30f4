package bridge

import sinks.ResultSink

/**
 * Carries one [sink]; the holder adds no behaviour of its own.
 */
class SinkHolder(val sink: ResultSink)
