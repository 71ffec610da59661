/*
 * Wraps a focus request on the search field as a suspend block to run in a coroutine scope.
 */
package com.jalrivan.app.ui

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal fun ChatListSearchFocusLambda(
    searchFocusRequester: FocusRequester
): suspend CoroutineScope.() -> Unit = {
    searchFocusRequester.requestFocus()
}
