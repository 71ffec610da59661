package com.jalrivan.app.ui

import com.jalrivan.app.R

/** Имя отправителя: null для своих сообщений, иначе имя контакта или первые 8 символов ключа. */
internal fun resolveSenderName(senderPubKey: String, selfPubKey: String, contactsByPub: Map<String, String>): String? {
    if (senderPubKey == selfPubKey) return null
    // A blank contact name falls back to the key prefix; a key under 8 characters is used whole.
    return contactsByPub[senderPubKey]?.takeIf { it.isNotBlank() } ?: senderPubKey.take(8)
}

/** Локализованная метка роли по строковому значению роли. */
internal fun roleLabelRes(role: String): Int = when (role) {
    "ADMIN" -> R.string.role_admin
    "READ_ONLY" -> R.string.role_readonly
    else -> R.string.role_member
}
