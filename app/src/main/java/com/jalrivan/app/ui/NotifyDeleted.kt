/*
 * Invokes the deletion callback directly on the caller's thread.
 */
package com.jalrivan.app.ui

fun notifyDeleted(onDeleted: () -> Unit) {
    onDeleted()
}
