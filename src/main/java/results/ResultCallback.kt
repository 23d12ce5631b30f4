/*
 * Lets this package refer to app.nearby.channel.ResultCallback as ResultCallback.
 */
package results

typealias ResultCallback = app.nearby.channel.ResultCallback
