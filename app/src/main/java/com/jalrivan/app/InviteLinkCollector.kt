package com.jalrivan.app

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.navigation.NavHostController
import com.jalrivan.app.invite.InviteLink
import com.jalrivan.app.model.Contact
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.ui.Screen
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Claims a one-time invite link: its owner becomes a contact and the chat opens; the claim receipt
 * kept by the invite manager authorises the first message. A malformed link, or one the relay
 * refuses (unknown, expired, already claimed) or leaves unanswered, shows a toast.
 */
class InviteLinkCollector(
    private val pendingInviteLink: MutableStateFlow<String?>,
    private val container: AppContainer,
    private val context: Context,
    private val navController: NavHostController,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            // Resetting to null consumes the link so it is handled once; the null that follows is
            // skipped by the check above.
            pendingInviteLink.value = null
            Log.i("MainActivity", "deep-link invite received")
            if (!container.keyStore.hasIdentity()) return
            val link = InviteLink.parseOrNull(value) ?: return toast(R.string.toast_invalid_link)
            val relay = withContext(Dispatchers.IO) { container.openRelay() }
            val receipt = container.inviteManager.claim(Base64.getUrlEncoder().withoutPadding().encodeToString(link.inviteId))
                ?: return toast(R.string.toast_link_expired)
            // A contact is only listed with its Signal key; the owner's prekey bundle carries it.
            val bundle = withTimeoutOrNull(10_000) {
                relay.events
                    .onSubscription { relay.fetchPreKeyBundle(receipt.ownerPub) }
                    .first { it is RelayEvent.PreKeyBundleReceived } as RelayEvent.PreKeyBundleReceived
            }
            val signalPub = bundle?.response?.identityPub ?: return toast(R.string.toast_link_expired)
            withContext(Dispatchers.IO) {
                container.keyStore.saveContact(Contact(receipt.ownerPub.take(8), receipt.ownerPub, signalPub))
            }
            container.contactsVersion.value += 1
            // The key prefix is shown until the lookup names the owner (PubKeyLookupCollector).
            relay.sendLookupByPubKey(receipt.ownerPub)
            navController.navigate(Screen.Chat.createRoute(receipt.ownerPub))
        }
    }

    private fun toast(id: Int) = Toast.makeText(context, context.getString(id), Toast.LENGTH_LONG).show()
}
