/*
 * Suspend block that acts on the result of a post submission, judged by postId: a non-null id
 * clears the draft text and the pending attachment held in shared state, while a null id shows a
 * long toast_post_failed Toast.
 */
package com.jalrivan.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.jalrivan.app.R
import com.jalrivan.app.media.PickedMedia

import kotlinx.coroutines.CoroutineScope

internal class ChannelFeedSubmitPostSuccess(
    private val postId: String?,
    private val context: Context,
    private val postTextState: MutableState<String>,
    private val pendingAttachmentState: MutableState<PickedMedia?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (postId != null) {
            postTextState.value = ""
            pendingAttachmentState.value = null
        } else {
            Toast.makeText(
                context,
                context.getString(
                    R.string.toast_post_failed
                ),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
