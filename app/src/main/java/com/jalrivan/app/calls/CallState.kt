/*
 * Call lifecycle states; abortStartCall ends a call that is still current with MISSED_OUT.
 */
package com.jalrivan.app.calls

enum class CallState { IDLE, CALLING, RINGING, CONNECTED, ENDED, MISSED_OUT }
