/*
 * Holds four fixed composable lambdas for a folder editing screen: a back-arrow icon, a delete
 * icon, a save check icon and the folder-name label. As vals in an object, each is built once and
 * reused wherever it is passed, and its content depends only on string resources and the theme.
 */
package com.jalrivan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.jalrivan.app.R

object ComposableSingletonsFolderEditScreen {
    internal val `lambda-1`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back)) }
    /**
     * The error tint ties this icon's color to the theme's color scheme, marking delete as
     * destructive.
     */
    internal val `lambda-2`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Delete, contentDescription = stringResource(R.string.delete), tint = MaterialTheme.colorScheme.error) }
    internal val `lambda-3`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Check, contentDescription = stringResource(R.string.save)) }
    internal val `lambda-4`: @Composable () -> Unit = { Text(text = stringResource(R.string.folder_name_label)) }
}
