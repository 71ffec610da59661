/*
 * Builds the settings screen as one scrollable column of rows followed by a set of modal dialogs,
 * all driven by local Compose state. produceState and LaunchedEffect load data in the background:
 * the identity, the own public key, the username and its ownership check, blocked senders, linked
 * devices and the pre-key count. The blocked and device lists are also keyed on version counters,
 * which actions bump to force a reload. Read receipts and audio input are written to the shared
 * settings file, theme goes through ThemeManager, and language goes through LocaleManager followed
 * by recreating the activity. Flags set by row taps decide which AlertDialog is composed after the
 * Scaffold, and the private helpers SectionHeader, SettingsRow and OptionList give each section
 * the same layout.
 */
package com.jalrivan.app.ui

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.IdentityProducer
import com.jalrivan.app.R
import com.jalrivan.app.calls.AudioInputDevices
import com.jalrivan.app.model.Identity
import com.jalrivan.app.protocol.DeviceEntryWire
import com.jalrivan.app.protocol.UnpublishRevocationRequest
import com.jalrivan.app.receipts.RevocationEntity
import com.jalrivan.app.ui.components.MeshTopBar
import com.jalrivan.app.ui.theme.ThemeManager
import com.jalrivan.app.util.LocaleManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.jalrivan.app.ui.`ComposableSingletons$SettingsScreenKt` as Lambdas

/**
 * Settings: account (display name, username, keys), privacy (read receipts, blocked users),
 * theme, language, audio input, linked devices, diagnostics and profile deletion.
 *
 * Every constant slot (icons, dialog titles, button labels) comes from the compiled
 * singletons in ComposableSingletons_SettingsScreenKt.kt.
 */
@Composable
fun SettingsScreen(
    navController: NavController,
    container: AppContainer,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Remembered so the same host survives recomposition; copy() and the Scaffold's snackbar slot
    // must use the same instance.
    val snackbarHostState = remember { SnackbarHostState() }
    // Theme, read receipts and audio input share this preference file with their readers.
    val prefs = remember { context.getSharedPreferences(ChatViewModel.SETTINGS_PREFS_NAME, Context.MODE_PRIVATE) }

    // Until the producer emits, identity is null: the display name shows the no-identity text and
    // the two key rows are left out.
    val identity by produceState<Identity?>(initialValue = null, producer = IdentityProducer(container))
    val myPubKey = remember { mutableStateOf("") }
    // Keyed on Unit, so refreshMyPubKey runs on the IO dispatcher once per entry into composition
    // and fills myPubKey; the blocked list is keyed on myPubKey.value, so it reloads when the key
    // arrives.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { refreshMyPubKey(container, myPubKey) } }
    // Loaded once on IO. It is null both while loading and when no username is stored, so in both
    // cases the "set username" row is shown.
    val username by produceState<String?>(initialValue = null) {
        value = withContext(Dispatchers.IO) { loadUsername(container) }
    }
    // False when the relay says the stored username is not ours; null while unknown.
    val usernameOwned by produceState<Boolean?>(initialValue = null, username) {
        // Runs again whenever username changes and stays null while username is null, so the
        // unconfirmed suffix cannot appear before a check has returned false.
        value = username?.let { container.checkUsernameOwnership(it) }
    }
    // Bumped after an unblock or a device removal, so the matching list reloads.
    var blockedVersion by remember { mutableIntStateOf(0) }
    var devicesVersion by remember { mutableIntStateOf(0) }
    // Keyed on the own key and blockedVersion: a change to either cancels the running producer and
    // starts a new one, which is how an unblock refreshes the list.
    val blocked by produceState<List<RevocationEntity>>(emptyList(), myPubKey.value, blockedVersion) {
        produceBlockedRevocations(container, myPubKey.value)
    }
    // Reloads when identity or devicesVersion changes; while identity is null the producer does
    // nothing and the list stays empty.
    val devices by produceState<List<DeviceEntryWire>>(emptyList(), identity, devicesVersion) {
        identity?.let { produceLinkedDevices(container, it) }
    }
    // Has no version key, so it is read once per entry into composition and no action on this
    // screen reloads it.
    val preKeyCount by produceState(0) { producePreKeyCount(container) }
    val theme by ThemeManager.theme.collectAsState()
    // Starts from the stored preference, defaulting to true when none is saved; the Switch handler
    // below writes every change back under the same key.
    var sendReadReceipts by remember { mutableStateOf(prefs.getBoolean("send_read_receipts", true)) }
    // Holds an audio device type; AudioInputDevices.NO_DEVICE is the type paired with the
    // default-input label in audioOptions.
    var audioInput by remember { mutableIntStateOf(AudioInputDevices.getPreferredType(prefs)) }

    var showAudioDialog by remember { mutableStateOf(false) }
    var showThemeDialog by remember { mutableStateOf(false) }
    var showLanguageDialog by remember { mutableStateOf(false) }
    // A non-null value is the id of the device whose removal confirmation dialog is open; null
    // means the dialog is closed.
    var pendingDeviceRemoval by remember { mutableStateOf<String?>(null) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Sets the clipboard at once, then launches the suspending snackbar call in the screen's scope
    // so the click handler returns without waiting for it.
    fun copy(text: String) {
        clipboard.setText(AnnotatedString(text))
        scope.launch { showCopiedSnackbar(snackbarHostState, context) }
    }

    // Each pair is a stored value and its label; the stored value is matched against
    // ThemeManager.theme both for the row subtitle and for the selected radio.
    val themeOptions = listOf(
        "system" to stringResource(R.string.theme_system),
        "light" to stringResource(R.string.theme_light),
        "dark" to stringResource(R.string.theme_dark),
    )
    // Matched against LocaleManager.get(context) in the same way, both for the subtitle and for
    // the radio selection in the language dialog.
    val languageOptions = listOf(
        "system" to stringResource(R.string.lang_system),
        "en" to stringResource(R.string.lang_en),
        "ru" to stringResource(R.string.lang_ru),
    )
    // Remembered, so the device list is queried once for this composition; inputs connected later
    // are not listed until the screen is composed again from scratch.
    val audioInputs = remember {
        // The list of input devices needs API 31; older systems only offer the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioInputDevices.availableInputs(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        } else emptyList()
    }
    // The default entry always comes first. For example, with one headset reported the list has
    // two entries: NO_DEVICE with the default label, then the headset's type with its product
    // name.
    val audioOptions = listOf(AudioInputDevices.NO_DEVICE to stringResource(R.string.audio_input_default)) +
        audioInputs.map { it.type to it.productName.toString() }
    // Read once; it marks this device in the device list and suppresses its remove button.
    val myDeviceId = remember { container.keyStore.deviceId() }

    Scaffold(
        topBar = {
            MeshTopBar(
                title = stringResource(R.string.settings_title),
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        modifier = Modifier.testTag("nav_back"),
                        content = Lambdas.backArrowIcon,
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .testTag("settings_screen"),
        ) {
            SectionHeader(stringResource(R.string.settings_section_account))
            // Copied into a local val because a delegated state property cannot be smart-cast; the
            // null checks below need a stable value.
            val id = identity
            SettingsRow(
                title = stringResource(R.string.settings_display_name),
                subtitle = id?.displayName ?: stringResource(R.string.settings_no_identity),
            )
            // Local copy for the same smart-cast reason; name is also captured by the copy
            // button's lambda.
            val name = username
            if (name != null) {
                // Only an explicit false adds the suffix; null, whether not yet checked or no
                // answer, shows the plain name.
                val unconfirmed = if (usernameOwned == false) " · " + stringResource(R.string.settings_username_unconfirmed) else ""
                SettingsRow(
                    title = stringResource(R.string.settings_username),
                    subtitle = "@$name$unconfirmed",
                    trailing = { IconButton(onClick = { copy(name) }, content = Lambdas.copyIconA) },
                )
            } else {
                SettingsRow(
                    title = stringResource(R.string.settings_set_username),
                    subtitle = stringResource(R.string.settings_set_username_hint),
                    onClick = { navController.navigate(Screen.ClaimUsername.route) },
                    trailing = Lambdas.arrowIconA,
                    tag = "settings_set_username",
                )
            }
            if (id != null) {
                // Read from myPubKey at composition, so until refreshMyPubKey finishes the row
                // shows whatever myPubKey holds at that moment.
                val identityKey = myPubKey.value
                SettingsRow(
                    title = stringResource(R.string.settings_identity_key),
                    subtitle = identityKey,
                    monospace = true,
                    trailing = { IconButton(onClick = { copy(identityKey) }, content = Lambdas.copyIconB) },
                )
                val signalKey = id.signalIdentity.encodedIdentityPub
                SettingsRow(
                    title = stringResource(R.string.settings_signal_key),
                    subtitle = signalKey,
                    monospace = true,
                    trailing = { IconButton(onClick = { copy(signalKey) }, content = Lambdas.copyIconC) },
                )
            }

            // If the saved type is not among the inputs listed now, firstOrNull gives null and the
            // row falls back to the default label.
            SettingsRow(
                title = stringResource(R.string.settings_audio_input),
                subtitle = audioOptions.firstOrNull { it.first == audioInput }?.second
                    ?: stringResource(R.string.audio_input_default),
                onClick = { showAudioDialog = true },
                tag = "settings_audio_input",
            )
            // The subtitle is null when the theme value matches no option, and SettingsRow then
            // leaves out the second line.
            SettingsRow(
                title = stringResource(R.string.settings_theme),
                subtitle = themeOptions.firstOrNull { it.first == theme }?.second,
                onClick = { showThemeDialog = true },
                tag = "settings_theme",
            )
            SettingsRow(
                title = stringResource(R.string.settings_language),
                subtitle = languageOptions.firstOrNull { it.first == LocaleManager.get(context) }?.second,
                onClick = { showLanguageDialog = true },
                tag = "settings_language",
            )

            HorizontalDivider()
            SectionHeader(stringResource(R.string.settings_section_privacy))
            // The switch updates local state for immediate feedback and persists the change with
            // apply(), which commits to disk asynchronously.
            SettingsRow(
                title = stringResource(R.string.settings_send_read_receipts),
                trailing = {
                    Switch(
                        checked = sendReadReceipts,
                        onCheckedChange = {
                            sendReadReceipts = it
                            prefs.edit().putBoolean("send_read_receipts", it).apply()
                        },
                        modifier = Modifier.testTag("settings_read_receipts"),
                    )
                },
            )
            SettingsRow(title = stringResource(R.string.settings_blocked_users))
            // When the list is empty, a secondary-coloured placeholder row is shown under the
            // header.
            if (blocked.isEmpty()) {
                SettingsRow(title = stringResource(R.string.settings_none), secondary = true)
            }
            blocked.forEach { revocation ->
                SettingsRow(
                    title = revocation.sender_pub,
                    monospace = true,
                    trailing = {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // The relay unpublish runs before the local delete. When
                                    // currentRelay is null, the ?. call skips the relay and only
                                    // the local record is removed.
                                    withContext(Dispatchers.IO) {
                                        container.currentRelay?.unpublishRevocation(UnpublishRevocationRequest(myPubKey.value, revocation.sender_pub))
                                        container.revocationStore.delete(myPubKey.value, revocation.sender_pub)
                                    }
                                    // Runs after withContext returns to the caller's dispatcher;
                                    // the bump restarts the blocked producer, which reloads the
                                    // list without the removed sender.
                                    blockedVersion++
                                }
                            },
                            modifier = Modifier.testTag("settings_unblock_${revocation.sender_pub}"),
                            content = Lambdas.unblockButtonText,
                        )
                    },
                )
            }

            HorizontalDivider()
            SectionHeader(stringResource(R.string.settings_devices))
            // The empty message shows when no entry is another device, so a list holding only
            // myDeviceId still shows it above this device's row.
            if (devices.none { it.deviceId != myDeviceId }) {
                SettingsRow(title = stringResource(R.string.settings_devices_empty), secondary = true)
            }
            devices.forEach { device ->
                val isThisDevice = device.deviceId == myDeviceId
                // Falls back to the device id when there is no label; for this device the subtitle
                // is the "this device" text instead of the id, and there is no trailing button.
                SettingsRow(
                    title = device.label ?: device.deviceId,
                    subtitle = if (isThisDevice) stringResource(R.string.settings_this_device) else device.deviceId,
                    trailing = if (isThisDevice) null else {
                        {
                            TextButton(
                                onClick = { pendingDeviceRemoval = device.deviceId },
                                modifier = Modifier.testTag("settings_remove_device_${device.deviceId}"),
                                content = Lambdas.removeDeviceButtonA,
                            )
                        }
                    },
                )
            }
            SettingsRow(
                title = stringResource(R.string.settings_pair_new_device),
                onClick = { navController.navigate(Screen.PairingShowCode.route) },
                trailing = Lambdas.arrowIconB,
                tag = "settings_pair_device",
            )

            HorizontalDivider()
            SectionHeader(stringResource(R.string.settings_section_diagnostics))
            SettingsRow(
                title = stringResource(R.string.settings_prekeys),
                subtitle = preKeyCount.toString(),
            )

            HorizontalDivider()
            SettingsRow(
                title = stringResource(R.string.settings_delete_profile),
                onClick = { showDeleteDialog = true },
                danger = true,
                tag = "settings_delete_profile",
            )
        }
    }

    // Each dialog is composed only while its flag is set. An outside tap or the cancel button
    // clears the flag.
    if (showAudioDialog) {
        AlertDialog(
            onDismissRequest = { showAudioDialog = false },
            confirmButton = Lambdas.placeholderA,
            title = Lambdas.audioInputText,
            dismissButton = { TextButton(onClick = { showAudioDialog = false }, content = Lambdas.cancelButtonA) },
            text = {
                OptionList(audioOptions, audioInput) { type ->
                    AudioInputDevices.setPreferredType(prefs, type)
                    // The preference is saved first, then the local state changes so the row
                    // subtitle updates, then the dialog closes.
                    audioInput = type
                    showAudioDialog = false
                }
            },
        )
    }
    if (showThemeDialog) {
        AlertDialog(
            onDismissRequest = { showThemeDialog = false },
            title = Lambdas.themeText,
            confirmButton = Lambdas.placeholderB,
            dismissButton = { TextButton(onClick = { showThemeDialog = false }, content = Lambdas.cancelButtonB) },
            text = {
                OptionList(themeOptions, theme) { value ->
                    ThemeManager.set(context, value)
                    // Only the dialog flag is local here; the row subtitle and the radio follow
                    // ThemeManager.theme, which this screen collects.
                    showThemeDialog = false
                }
            },
        )
    }
    if (showLanguageDialog) {
        AlertDialog(
            onDismissRequest = { showLanguageDialog = false },
            title = Lambdas.languageText,
            confirmButton = Lambdas.placeholderC,
            dismissButton = { TextButton(onClick = { showLanguageDialog = false }, content = Lambdas.cancelButtonC) },
            text = {
                OptionList(languageOptions, LocaleManager.get(context)) { value ->
                    showLanguageDialog = false
                    // Picking the language already in use only closes the dialog and skips the
                    // activity recreate.
                    if (value != LocaleManager.get(context)) {
                        LocaleManager.set(context, value)
                        // The language is applied in attachBaseContext, so the activity restarts.
                        (context as? Activity)?.recreate()
                    }
                }
            },
        )
    }
    // The flag is cleared before the identity check, so when identity is null a confirm tap just
    // closes the dialog without revoking.
    pendingDeviceRemoval?.let { deviceId ->
        AlertDialog(
            onDismissRequest = { pendingDeviceRemoval = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDeviceRemoval = null
                        val id = identity ?: return@TextButton
                        scope.launch {
                            withContext(Dispatchers.IO) {
                                // A new device list manager is built on the identity's core relay
                                // for each removal; when revoke returns, devicesVersion is bumped
                                // so the device list reloads.
                                container.newDeviceListManager(container.coreRelay(id)).revoke(deviceId)
                            }
                            devicesVersion++
                        }
                    },
                    modifier = Modifier.testTag("settings_remove_device_confirm"),
                    content = Lambdas.removeDeviceButtonB,
                )
            },
            dismissButton = { TextButton(onClick = { pendingDeviceRemoval = null }, content = Lambdas.cancelButtonD) },
            title = Lambdas.removeDeviceQuestionText,
            text = Lambdas.removeDeviceHintText,
        )
    }
    // The dialog is closed before deleteAccountAndExit starts in the screen's coroutine scope,
    // which receives the navController.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        scope.launch { deleteAccountAndExit(container, navController) }
                    },
                    modifier = Modifier.testTag("settings_delete_profile_confirm"),
                    content = Lambdas.deleteProfileButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }, content = Lambdas.cancelButtonE) },
            title = Lambdas.deleteProfileQuestionText,
            text = Lambdas.deleteProfileHintText,
        )
    }
}

@Composable
private fun SectionHeader(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
    )
}

/** One settings line: a title, an optional value below it and an optional trailing control. */
@Composable
private fun SettingsRow(
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    monospace: Boolean = false,
    secondary: Boolean = false,
    danger: Boolean = false,
    tag: String? = null,
) {
    // The optional modifiers are chained conditionally; clickable comes before padding, so the
    // padded area is part of the tap target.
    var modifier = Modifier.fillMaxWidth()
    if (onClick != null) modifier = modifier.clickable(onClick = onClick)
    if (tag != null) modifier = modifier.testTag(tag)
    Row(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all the width left over, which keeps the trailing control
        // at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            // The title is monospace only when there is no subtitle, as in a blocked-sender row
            // whose title is a key; with a subtitle, the monospace goes to the subtitle instead.
            Text(
                title,
                style = MaterialTheme.typography.bodyLarge,
                fontFamily = if (monospace && subtitle == null) FontFamily.Monospace else null,
                color = when {
                    // When both danger and secondary are set, danger wins because it is checked
                    // first.
                    danger -> MaterialTheme.colorScheme.error
                    secondary -> MaterialTheme.colorScheme.onSurfaceVariant
                    else -> MaterialTheme.colorScheme.onSurface
                },
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = if (monospace) FontFamily.Monospace else null,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        trailing?.invoke()
    }
}

/** Radio list for a picker dialog; [onSelect] gets the chosen value. */
@Composable
private fun <T> OptionList(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    Column {
        options.forEach { (value, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(value) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null, so the radio takes no taps of its own; the row's clickable
                // handles the selection, and the radio is checked when its value equals selected.
                RadioButton(selected = value == selected, onClick = null)
                Text(label, modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
}
