/*
 * Exception whose message is the reason string, also exposed as reason.
 */
package com.jalrivan.app.media

class MediaUploadException(val reason: String) : Exception(reason)
