/*
 * Holds nine fixed composable lambdas for a contact profile screen: delete, cancel and block
 * labels, a back-arrow icon, and the contents of the call and video-call buttons. Each is a val in
 * an object, so it is built once when the object is first used, and the same instance is passed
 * wherever a caller needs that content. The lambdas read only string resources and the theme, so
 * their output follows the locale and color scheme and no caller state.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.jalrivan.app.R

object ComposableSingletonsContactProfileScreen {
    /**
     * The RowScope receiver makes this fit a Row-based content slot such as a button's; the error
     * color marks deletion as destructive.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.contact_delete), color = MaterialTheme.colorScheme.error) }
    internal val `lambda-2`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.cancel)) }
    internal val `lambda-3`: @Composable () -> Unit = { Text(text = stringResource(R.string.contact_delete)) }
    internal val `lambda-4`: @Composable () -> Unit = { Text(text = stringResource(R.string.contact_delete_confirm)) }
    internal val `lambda-5`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back)) }
    /**
     * The icon and the text share the contact_call string, and the 8 dp spacer keeps the icon
     * apart from the label.
     */
    internal val `lambda-6`: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Filled.Call, contentDescription = stringResource(R.string.contact_call))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.contact_call))
    }
    internal val `lambda-7`: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Filled.Videocam, contentDescription = stringResource(R.string.cd_video_call))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.contact_video))
    }
    internal val `lambda-8`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.contact_block)) }
    /**
     * Its content matches lambda-1, but it is a separate instance.
     */
    internal val `lambda-9`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.contact_delete), color = MaterialTheme.colorScheme.error) }
}
