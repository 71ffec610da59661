/*
 * A plain Exception subclass that carries only a message string.
 */
package com.jalrivan.app.channels

class ChannelOpException(message: String) : Exception(message)
