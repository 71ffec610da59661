/*
 * Serializable error payload whose message and reason fields default to empty strings when
 * missing.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ErrorPayload(
  val message: String = "",
  val reason: String = "",
)
