package com.jalrivan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrivan.app.R
import com.jalrivan.app.ui.theme.AvatarPalette

// The empty default slots are the compiled singletons kept in ComposableSingletonsScaffolding.kt.

/** App top bar: a title, an optional navigation icon and trailing actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeshTopBar(
    title: String,
    navigationIcon: @Composable () -> Unit = `ComposableSingletons$ScaffoldingKt`.`lambda$609233297`,
    actions: @Composable RowScope.() -> Unit = `ComposableSingletons$ScaffoldingKt`.`lambda$1831720815`,
) {
    TopAppBar(
        title = { Text(title, maxLines = 1) },
        navigationIcon = navigationIcon,
        actions = actions,
    )
}

/** The back arrow used inside a top bar's navigation IconButton. */
@Composable
fun MeshBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
}

/** Index into [AvatarPalette] for [key]; the same key always gets the same colour. */
fun avatarColorIndex(key: String): Int = (key.hashCode() and Int.MAX_VALUE) % AvatarPalette.size

/** Round avatar: the initials of [displayName] on a colour picked from [pubKey]. */
@Composable
fun MeshAvatar(
    displayName: String,
    pubKey: String,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    // Up to two initials, one from each of the first two words.
    val initials = displayName.trim().removePrefix("@").split(" ").filter { it.isNotEmpty() }
        .take(2).joinToString("") { it.take(1).uppercase() }
    Box(
        modifier = modifier
            .size(size)
            .background(AvatarPalette[avatarColorIndex(pubKey)], CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            initials,
            color = Color.White,
            fontWeight = FontWeight.Medium,
            fontSize = (size.value * 0.4f).sp,
        )
    }
}

/** Centered title and body shown when a list is empty, with an optional action below. */
@Composable
fun EmptyState(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        if (action != null) {
            Spacer(Modifier.height(16.dp))
            action()
        }
    }
}

/** One group in a list: avatar, name and the user's role; a tap opens it. */
@Composable
fun GroupRow(
    name: String,
    groupId: String,
    role: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MeshAvatar(name, groupId)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(name, style = MaterialTheme.typography.bodyLarge, maxLines = 1)
            Text(
                role,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
