package com.jalrivan.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jalrivan.app.R
import com.jalrivan.app.invite.ContactInvite
import com.jalrivan.app.invite.InviteManager
import com.jalrivan.app.ui.components.MeshTopBar

/**
 * QR display + copy-invite-link screen.
 *
 *  - The invite link from [ContactInvite.build] is rendered by
 *    [QrRenderer] into a bitmap and painted via Compose's [Image].
 *    The bitmap is only regenerated when the invite link changes.
 *  - The invite string below the QR uses a monospace font.
 *  - The card behind the QR is white.
 *
 * The invite string is tagged `invite_link_text`.
 *
 * Without a username, a "claim username" button is shown instead.
 *
 * A "show invite link" button publishes a one-time invite and shows its link and expiry in a dialog.
 */
@Composable
fun MyQrScreen(
    username: String?,
    /**
     * Callback of the "claim username" button, which is only shown
     * when [username] is null.
     */
    onClaimUsername: () -> Unit,
    onBack: () -> Unit,
    publishInvite: () -> InviteManager.IssuedInvite,
) {
    val clipboardManager = LocalClipboardManager.current
    var issued by remember { mutableStateOf<InviteManager.IssuedInvite?>(null) }
    // Keyed on username, so the link is rebuilt only when the name changes. A null username gives
    // a null link, which selects the claim-username branch below.
    val inviteLink = remember(username) {
        username?.let { ContactInvite.build(it) }
    }

    Scaffold(
        topBar = {
            MeshTopBar(
                title = stringResource(R.string.my_qr_title),
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.testTag("nav_back"),
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only reached when username is null, since build runs for any non-null name.
            if (inviteLink == null) {
                Spacer(modifier = Modifier.height(32.dp))
                Text(
                    text = stringResource(R.string.my_qr_no_username),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // "Claim username" call to action.
                Spacer(modifier = Modifier.height(16.dp))
                Button(
                    onClick = onClaimUsername,
                    modifier = Modifier.testTag("claim_username_button"),
                ) {
                    Text(stringResource(R.string.home_register_username_title))
                }
            } else {
                // QR matrix painted into a white card.
                val qrBitmap: Bitmap = remember(inviteLink) {
                    // The 640 px bitmap is scaled into the 280 dp box minus 16 dp padding on each
                    // side, leaving 248 dp for the code. Keying on inviteLink avoids re-encoding
                    // it on every recomposition.
                    QrRenderer.render(payload = inviteLink, sizePx = 640)
                }
                // The white container stays the same in dark theme, so the dark modules keep
                // contrast against a light background. The image padding also leaves a light
                // margin around the code.
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White,
                    ),
                ) {
                    // Uses the screen title as the description, so screen readers announce the
                    // image.
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = stringResource(R.string.my_qr_title),
                        modifier = Modifier
                            .size(280.dp)
                            .padding(16.dp),
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = inviteLink,
                    // The actual invite string is tagged so tests can read the link.
                    //
                    // Monospace because it's a handle, not prose.
                    modifier = Modifier.testTag("invite_link_text"),
                    fontFamily = FontFamily.Monospace,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.my_qr_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Keyed on both the clipboard manager and the link, so the copied text always
                // matches the link on screen. Without inviteLink as a key, the lambda would keep
                // copying the first link it captured.
                val onCopy = remember(clipboardManager, inviteLink) {
                    // Copy the invite link to the system clipboard via
                    // Compose's `LocalClipboardManager`.
                    {
                        // Replaces whatever the clipboard held with the plain link text, without
                        // styling.
                        clipboardManager.setText(AnnotatedString(inviteLink))
                    }
                }
                OutlinedButton(onClick = onCopy) {
                    Text(stringResource(R.string.my_qr_copy_link))
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Button(onClick = { issued = publishInvite() }) {
                Text(stringResource(R.string.show_invite_link))
            }
        }
    }
    issued?.let { invite ->
        val expires = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT)
            .format(java.util.Date(invite.expiry * 1000))
        AlertDialog(
            onDismissRequest = { issued = null },
            title = { Text(stringResource(R.string.invite_link_title)) },
            text = {
                Column {
                    Text(invite.link, fontFamily = FontFamily.Monospace)
                    Text(stringResource(R.string.invite_expires, expires), style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { clipboardManager.setText(AnnotatedString(invite.link)); issued = null },
                    modifier = Modifier.testTag("invite_link_copy"),
                ) {
                    Text(stringResource(R.string.my_qr_copy_link))
                }
            },
        )
    }
}
