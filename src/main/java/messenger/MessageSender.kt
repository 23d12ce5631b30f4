/*
 * Lets code refer to engine.BinaryMessenger under the name MessageSender.
 */
package messenger

typealias MessageSender = engine.BinaryMessenger
