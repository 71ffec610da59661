/*
 * String tags naming each protocol frame type: authentication, user registration and lookup,
 * messaging, acknowledgements and errors.
 */
package com.jalrivan.app.protocol

object FrameType {
    /**
     * Compile-time constants, so each tag is inlined where it is used.
     */
    const val AUTH = "auth"
    const val AUTH_CHALLENGE = "auth_challenge"
    const val REGISTER_USER = "register_user"
    const val LOOKUP_USER = "lookup_user"
    const val LOOKUP_RESULT = "lookup_result"
    const val SEND_MESSAGE = "send_message"
    const val SEND_ACK = "send_ack"
    const val DELIVER_MESSAGE = "deliver_message"
    const val ACK = "ack"
    const val DELIVERED_NOTIFY = "delivered_notify"
    const val ERROR = "error"
}
