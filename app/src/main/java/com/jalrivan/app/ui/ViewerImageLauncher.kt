/*
 * Callback that starts a new loadViewerImage coroutine in the given scope on every invocation,
 * returning at once.
 */
package com.jalrivan.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.network.RelayConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ViewerImageLauncher(
    private val scope: CoroutineScope,
    private val ref: AttachmentRefWire,
    private val container: AppContainer,
    private val relay: RelayConnection,
    private val viewerImage: MutableState<Bitmap?>,
) : () -> Unit {
    override fun invoke() {
        // Repeated calls run concurrently, so whichever load finishes last writes the final image.
        scope.launch { loadViewerImage(ref, container, relay, viewerImage) }
    }
}
