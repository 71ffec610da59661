/*
 * Shows a form for creating a channel, with a name, a description, an optional handle and a
 * comments switch, and runs the creation off the main thread. On submit, the create call runs on
 * the IO dispatcher. Only when it returns a channel id and a handle was typed is the handle
 * checked against HANDLE_REGEX and registered. A successful registration is stored in the
 * container's channelHandleStore. A rejected or failed handle only shows a toast and never stops
 * the move to the new channel's feed. The busy flag swaps the submit button for a spinner until
 * the coroutine's finally block clears it.
 */
package com.jalrivan.app.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.ui.components.MeshTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handle-format: 3–32 tecken, lowercase + siffror + underscore.
 */
private val HANDLE_REGEX = Regex("^[a-z0-9_]{3,32}\$")

/**
 * Formulär för att skapa en kanal.
 *
 * Fält: namn (obligatoriskt), beskrivning (valfritt), handle (valfritt) och
 * tillåt kommentarer. Vid create → navigera direkt till kanalens feed, med
 * stack-pop ned till kanallistan så att back från feed återvänder till listan.
 */
@Composable
fun ChannelCreateScreen(
    navController: NavController,
    orchestrator: ChannelOrchestrator,
    container: AppContainer,
) {
    // Captured here so the toasts shown from inside the coroutine can use it.
    val context = LocalContext.current
    // Coroutines launched from this scope belong to the composition and are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    // The form fields use remember rather than rememberSaveable, so their values survive
    // recomposition but are lost on a configuration change such as rotation.
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    var commentsEnabled by remember { mutableStateOf(true) }
    // Set to true before the launch and reset to false in the finally block, so the button stays
    // hidden while a create is running.
    var busy by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            MeshTopBar(
                title = stringResource(R.string.new_channel_title),
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        modifier = Modifier.testTag("nav_back"),
                    ) {
                        androidx.compose.material3.Icon(
                            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_brand_back),
                            contentDescription = stringResource(R.string.action_back),
                            modifier = Modifier.size(20.dp),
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
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(8.dp))
            // An edit that would make the text longer than 64 characters is dropped, not cut
            // short. Pasting 70 characters into an empty field leaves it empty.
            OutlinedTextField(
                value = name,
                onValueChange = { if (it.length <= 64) name = it },
                label = { Text(stringResource(R.string.channel_name_hint)) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("channel_name_input"),
            )
            Spacer(Modifier.height(12.dp))
            // This field has a 256-character cap under the same drop-on-overflow rule. It allows
            // up to three visible lines instead of a single line.
            OutlinedTextField(
                value = description,
                onValueChange = { if (it.length <= 256) description = it },
                label = { Text(stringResource(R.string.channel_description_hint)) },
                maxLines = 3,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("channel_description_input"),
            )
            Spacer(Modifier.height(12.dp))
            // The 32-character cap matches the upper bound of HANDLE_REGEX, but the format itself
            // is not checked while typing. Uppercase letters or a two-character handle are
            // accepted here and rejected only after the channel exists.
            OutlinedTextField(
                value = handle,
                onValueChange = {
                    if (it.length <= 32) {
                        // "My_Chan" passes this length check, then fails the lowercase-only regex
                        // on submit. The channel is still created and only the format toast
                        // appears.
                        handle = it
                    }
                },
                label = { Text(stringResource(R.string.channel_public_url_hint)) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("channel_handle_input"),
            )
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = stringResource(R.string.allow_comments),
                    modifier = Modifier.weight(1f),
                )
                // This value is passed straight to create as the comments setting. It defaults to
                // on.
                Switch(
                    checked = commentsEnabled,
                    onCheckedChange = { commentsEnabled = it },
                    modifier = Modifier.testTag("channel_comments_switch"),
                )
            }
            Spacer(Modifier.height(24.dp))
            // Showing the spinner in place of the button is what blocks a second submit while one
            // is running.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            } else {
                // The name and handle are trimmed once at click time. Description and
                // commentsEnabled are read inside the coroutine, not copied here.
                Button(
                    onClick = {
                        val n = name.trim()
                        val handleTrimmed = handle.trim()
                        busy = true
                        scope.launch(Dispatchers.IO) {
                            try {
                                // A null id means the create failed without throwing. It skips the
                                // handle step and leads to the failure toast below. An exception
                                // instead jumps to the outer catch.
                                val channelId = orchestrator.create(n, description.trim(), commentsEnabled)
                                // A blank or whitespace-only handle skips registration entirely,
                                // so channels can be created without one.
                                if (channelId != null && handleTrimmed.isNotBlank()) {
                                    // Validera handle-formatet. Create failar inte
                                    // om registreringen av handle failar.
                                    if (!HANDLE_REGEX.matches(handleTrimmed)) {
                                        // Toasts must be shown from the main thread, so each one
                                        // here is wrapped in a switch to Dispatchers.Main.
                                        withContext(Dispatchers.Main) {
                                            Toast.makeText(
                                                context,
                                                context.getString(R.string.err_handle_format),
                                                Toast.LENGTH_LONG,
                                            ).show()
                                        }
                                    } else {
                                        // Any exception from registerHandle is turned into false.
                                        // This keeps it out of the outer catch, so a handle
                                        // problem cannot be reported as a failed create or stop
                                        // navigation.
                                        val ok = try {
                                            orchestrator.registerHandle(channelId, handleTrimmed)
                                        } catch (e: Exception) {
                                            false
                                        }
                                        withContext(Dispatchers.Main) {
                                            if (ok) {
                                                // The handle is stored locally only after
                                                // registration reports success, and the write
                                                // happens on the main thread.
                                                container.channelHandleStore.put(channelId, handleTrimmed)
                                            } else {
                                                // Every false result, including a caught exception,
                                                // shows the handle-taken message. The cause of the
                                                // failure is not told apart.
                                                Toast.makeText(
                                                    context,
                                                    context.getString(R.string.toast_handle_taken),
                                                    Toast.LENGTH_LONG,
                                                ).show()
                                            }
                                        }
                                    }
                                }
                                // This step runs after the handle step in every case where create
                                // returned normally, so navigation waits for registration to
                                // finish.
                                withContext(Dispatchers.Main) {
                                    if (channelId != null) {
                                        navController.navigate(Screen.ChannelFeed.createRoute(channelId)) {
                                            // The pop stops at the channel list without removing
                                            // it, which drops this form from the back stack.
                                            // Pressing back in the feed lands on the list, not on
                                            // this form.
                                            popUpTo(Screen.ChannelList.route) { inclusive = false }
                                        }
                                    } else {
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.toast_channel_create_failed),
                                            Toast.LENGTH_LONG,
                                        ).show()
                                    }
                                }
                            } catch (e: Exception) {
                                // An exception from create ends up here. It shows the
                                // create-failed toast and skips navigation.
                                withContext(Dispatchers.Main) {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.toast_channel_create_failed),
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }
                            } finally {
                                // This runs after success, a null id or an exception alike, so the
                                // spinner is always replaced by the button again.
                                withContext(Dispatchers.Main) { busy = false }
                            }
                        }
                    },
                    enabled = name.isNotBlank(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("channel_create_submit"),
                ) {
                    Text(stringResource(R.string.create_channel))
                }
            }
        }
    }
}
