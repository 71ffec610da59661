/*
 * Shows the call history screen. The call log loads once into produced state, while contact names
 * load on the IO dispatcher in a separate effect, so rows can appear before names are known. An
 * empty log shows a centred message; otherwise a lazy list draws each entry through
 * CallsTabItemContent.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.db.CallLogEntity
import com.jalrivan.app.ui.components.MeshTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Call history, newest first. Each row opens the chat with that peer.
 */
@Composable
fun CallsScreen(navController: NavController, container: AppContainer) {
    // Starts as an empty list, so the empty message shows both while the log is loading and when
    // it really is empty.
    val items by produceState(emptyList<CallLogEntity>()) {
        value = loadCallLog(container)
    }
    // The remembered state is handed whole to every row, so rows can read the map once it fills
    // in.
    val names = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Keyed on Unit, the lookup runs once per entry into composition and is cancelled if the
    // screen leaves composition.
    LaunchedEffect(Unit) {
        // The lookup runs off the main thread; until it finishes, the map stays empty.
        names.value = withContext(Dispatchers.IO) { loadContactNames(container) }
    }

    Scaffold(
        topBar = {
            MeshTopBar(
                title = stringResource(R.string.calls_title),
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        modifier = Modifier.testTag("nav_back"),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.calls_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("calls_empty"),
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding).testTag("calls_list")) {
                // Entry ids key the items, so list positions and per-item state follow each call
                // entry when the list changes.
                items(items.size, key = { items[it].id }) { index ->
                    CallsTabItemContent(items, index, names, navController)
                }
            }
        }
    }
}
