/*
 * Plain Exception subclass that carries only a message string.
 */
package com.jalrivan.app.groups

class GroupOpException(message: String) : Exception(message)
