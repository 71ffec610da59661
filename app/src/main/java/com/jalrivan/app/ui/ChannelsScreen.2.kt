package com.jalrivan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.jalrivan.app.R

/**
 * UI tests find this header by its test tag, so renaming the tag means updating every lookup by
 * that exact string. None of these values capture state, so one instance serves every composition.
 */
internal val lambda_444604772: @Composable LazyItemScope.() -> Unit = { Text(
    text = stringResource(id = R.string.section_my_channels),
    modifier = Modifier
        .padding(horizontal = 16.dp, vertical = 8.dp)
        .testTag("section_my_channels"),
    style = MaterialTheme.typography.labelLarge,
) }

internal val lambda_373933819: @Composable LazyItemScope.() -> Unit = { Text(
    text = stringResource(id = R.string.section_subscriptions),
    modifier = Modifier
        .padding(horizontal = 16.dp, vertical = 8.dp)
        .testTag("section_subscriptions"),
    style = MaterialTheme.typography.labelLarge,
) }

/**
 * Same padding and style as the other section headers, but in the theme's error color so deleted
 * channels stand out. Its test tag differs from its string name, so tests must look up
 * "section_deleted_channels".
 */
internal val lambda_845931228: @Composable LazyItemScope.() -> Unit = { Text(
    text = stringResource(id = R.string.deleted_by_creator),
    modifier = Modifier
        .padding(horizontal = 16.dp, vertical = 8.dp)
        .testTag("section_deleted_channels"),
    color = MaterialTheme.colorScheme.error,
    style = MaterialTheme.typography.labelLarge,
) }

internal val lambda_716281500: @Composable () -> Unit = { Text(text = stringResource(id = R.string.deleted_by_creator)) }

internal val lambda_1701416901: @Composable () -> Unit = { Text(text = stringResource(id = R.string.dialog_delete_channel_body)) }

internal val lambda_891994051: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.remove)) }

internal val lambda_351564545: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.cancel)) }

/**
 * The auto-mirrored arrow flips in right-to-left layouts, so back still points toward the leading
 * edge.
 */
internal val lambda_1065217223: @Composable () -> Unit = { Icon(
    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = stringResource(id = R.string.cd_back),
) }

/**
 * The content description gives screen readers a label, since this icon has no visible text.
 */
internal val lambda_155366486: @Composable () -> Unit = { Icon(
    imageVector = Icons.Default.Add,
    contentDescription = stringResource(id = R.string.cd_create_channel),
) }

internal val lambda_334696005: @Composable () -> Unit = { Icon(
    imageVector = Icons.Default.Search,
    contentDescription = stringResource(id = R.string.cd_channel_search),
) }

internal val lambda_255398696: @Composable () -> Unit = { Text(text = stringResource(id = R.string.channel_search_label)) }

internal val lambda_973378960: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.channel_create_button)) }
