/*
 * Provides fixed icon and hint content for a chat screen, each as a parameterless composable
 * lambda held in a val of a singleton object, so every read returns the same lambda instance. Each
 * lambda looks up its label with stringResource when it composes, so the text follows the current
 * locale.
 */
package com.jalrivan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.jalrivan.app.R

// Shared composable lambdas used by the chat screen's top bar and input row.
@Suppress("All")
internal object `ComposableSingletons$ChatScreenKt` {

    /**
     * The back arrow comes from the AutoMirrored set, so it flips in right-to-left layouts.
     */
    internal val `lambda$1697964049`: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back)) }

    /**
     * The description reuses the contact_call string instead of a cd_ entry.
     */
    internal val `lambda$-697072480`: @Composable () -> Unit = { Icon(Icons.Filled.Call, contentDescription = stringResource(R.string.contact_call)) }

    internal val `lambda$-1446007223`: @Composable () -> Unit = { Icon(Icons.Filled.Videocam, contentDescription = stringResource(R.string.cd_video_call)) }

    /**
     * Icons.Default is the same set as Icons.Filled, so this draws the filled Close icon.
     */
    internal val `lambda$410875771`: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cd_remove)) }

    internal val `lambda$1132353142`: @Composable () -> Unit = { Icon(Icons.Default.Add, contentDescription = stringResource(R.string.cd_attach)) }

    /**
     * Draws Text rather than an Icon, so it carries no content description.
     */
    internal val `lambda$-1350519526`: @Composable () -> Unit = { Text(stringResource(R.string.message_hint)) }

    /**
     * Send is also AutoMirrored and points the other way in right-to-left layouts.
     */
    internal val `lambda$-1281490849`: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.cd_send)) }
}
