/*
 * Holds ready-made composable lambdas for a settings screen: icons for back navigation, copy
 * actions and row chevrons, plus text labels for section titles, button content and confirmation
 * prompts. Each property is a val with an initializer, so every read returns the same lambda
 * instance rather than a new one. Labels go through stringResource while composing, so they follow
 * the current configuration's language. Icons read their tint from the current MaterialTheme, so
 * they track the active color scheme.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jalrivan.app.R

/**
 * As a Kotlin object, this is created once per process on first access, and all of its properties
 * are initialized together at that point.
 */
object `ComposableSingletons$SettingsScreenKt` {
    /**
     * The annotation fixes the getter's JVM name independently of the Kotlin property name, so
     * renaming the property leaves that JVM name unchanged.
     */
    @get:JvmName("getLambda\$_1191173538\$app")
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.cd_back)
        )
    }

    /**
     * Gives a content description so accessibility services can announce the copy action;
     * copyIconB and copyIconC draw the same icon with the same label and tint.
     */
    @get:JvmName("getLambda\$_1609300327\$app")
    internal val copyIconA: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ContentCopy,
            stringResource(R.string.settings_copy),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Passing null as the content description marks the chevron as decorative, so screen readers
     * skip it.
     */
    @get:JvmName("getLambda\$_1631434206\$app")
    internal val arrowIconA: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    @get:JvmName("getLambda\$_1776310658\$app")
    internal val copyIconB: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ContentCopy,
            stringResource(R.string.settings_copy),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * This is the third identical copy icon, so a change to one copy icon does not affect the
     * other two.
     */
    @get:JvmName("getLambda\$1073520501\$app")
    internal val copyIconC: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ContentCopy,
            stringResource(R.string.settings_copy),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The body is empty, so this renders nothing; it fits a slot that needs a composable but
     * should show no content.
     */
    @get:JvmName("getLambda\$_2081648973\$app")
    internal val placeholderA: @Composable () -> Unit = {}

    @get:JvmName("getLambda\$_18617929\$app")
    internal val audioInputText: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_audio_input))
    }

    /**
     * The RowScope receiver lets this fit content parameters typed as RowScope lambdas, such as
     * button content; a plain lambda would not match that type.
     */
    @get:JvmName("getLambda\$_955061390\$app")
    internal val cancelButtonA: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    @get:JvmName("getLambda\$_445887658\$app")
    internal val themeText: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_theme))
    }

    /**
     * This is empty like placeholderA and also renders nothing.
     */
    @get:JvmName("getLambda\$1786048594\$app")
    internal val placeholderB: @Composable () -> Unit = {}

    @get:JvmName("getLambda\$_1382331119\$app")
    internal val cancelButtonB: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    @get:JvmName("getLambda\$_873157387\$app")
    internal val languageText: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_language))
    }

    /**
     * This is a third empty lambda and also renders nothing.
     */
    @get:JvmName("getLambda\$1358778865\$app")
    internal val placeholderC: @Composable () -> Unit = {}

    @get:JvmName("getLambda\$_1809600848\$app")
    internal val cancelButtonC: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * It is RowScope-typed like the cancel labels, so it fits the same kind of button content
     * slot.
     */
    @get:JvmName("getLambda\$299329666\$app")
    internal val unblockButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_unblock))
    }

    /**
     * This matches arrowIconA: the content description is null and the tint is the same.
     */
    @get:JvmName("getLambda\$1795707140\$app")
    internal val arrowIconB: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    @get:JvmName("getLambda\$787065044\$app")
    internal val removeDeviceButtonA: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_device_remove))
    }

    /**
     * This shows the same string as removeDeviceButtonA, but as a separate instance.
     */
    @get:JvmName("getLambda\$581790342\$app")
    internal val removeDeviceButtonB: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_device_remove))
    }

    @get:JvmName("getLambda\$992539528\$app")
    internal val cancelButtonD: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    @get:JvmName("getLambda\$452818573\$app")
    internal val removeDeviceQuestionText: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_device_remove_q))
    }

    /**
     * Pairs with removeDeviceQuestionText as a second text block.
     */
    @get:JvmName("getLambda\$_1489290482\$app")
    internal val removeDeviceHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_device_remove_hint))
    }

    @get:JvmName("getLambda\$_1120902451\$app")
    internal val deleteProfileButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_delete_profile))
    }

    @get:JvmName("getLambda\$2058096719\$app")
    internal val cancelButtonE: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    @get:JvmName("getLambda\$_1300427116\$app")
    internal val deleteProfileQuestionText: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_delete_profile_q))
    }

    /**
     * Pairs with deleteProfileQuestionText as a second text block.
     */
    @get:JvmName("getLambda\$_1858411179\$app")
    internal val deleteProfileHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_delete_profile_hint))
    }
}
