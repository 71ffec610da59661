/*
 * Robolectric UI test of the chat list, driven through the composed screen of an onboarded app. It
 * seeds contacts, messages and a group straight into the container's stores, then reads the list
 * back via the `chat_row_` test tags, ordered by each node's top edge. Each step waits on a tag or
 * a condition before asserting, because the stores and the screen update asynchronously. The steps
 * share one app instance, so they must run in order: the folder filter and the final removal both
 * depend on the rows seeded at the start.
 */
package com.jalrivan.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.jalrivan.app.crypto.IdentityKey
import com.jalrivan.app.db.GroupEntity
import com.jalrivan.app.db.MessageEntity
import com.jalrivan.app.model.Contact
import com.jalrivan.app.signal.SignalIdentity
import androidx.compose.ui.test.hasAnyDescendant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ids of the chat-list rows on screen, top to bottom. */
private fun ComposeTestRule.rowIds(): List<String> =
    onAllNodes(SemanticsMatcher("chat row") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("chat_row_") == true }, useUnmergedTree = true)
        .fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }.map { it.config[SemanticsProperties.TestTag].removePrefix("chat_row_") }

@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    @get:Rule val compose = appComposeRule()

    /**
     * Chats and groups in one list, newest first, with unread counts; a stranger's first message only in
     * Requests; search; a folder created with members, used as a filter, then deleted; a group deleted by
     * its creator removed from the list.
     */
    @Test
    fun listTabsSearchUnreadFoldersAndRemoveDeletedGroup() {
        // Uses the relay-backed container, which the test then reaches into to seed data and to
        // check store state.
        val container = Harness.useRelay()
        compose.launchOnboarded("Alice", null).use {
            // Alice's own public key, used as the recipient of every seeded message.
            val me = container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey()
            val carol = IdentityKey.generate().encodedPublicKey()
            val dave = IdentityKey.generate().encodedPublicKey()
            val stranger = IdentityKey.generate().encodedPublicKey()
            // All seeded times are offsets from this instant, so the recency order holds whenever
            // the test runs.
            val now = System.currentTimeMillis()
            container.keyStore.saveContact(Contact(displayName = "Carol", identityPubKey = carol, signalIdentityPub = SignalIdentity.generate().encodedIdentityPub))
            container.keyStore.saveContact(Contact(displayName = "Dave", identityPubKey = dave, signalIdentityPub = SignalIdentity.generate().encodedIdentityPub))
            io {
                // Carol gets two messages from her to Alice, and Dave one, so the expected unread
                // badges are 2 and 1.
                container.messageDao.insert(MessageEntity("c1", carol, me, "carol one", 1L, false, receivedAt = now - 2000))
                container.messageDao.insert(MessageEntity("c2", carol, me, "carol two", 2L, false, receivedAt = now - 1000))
                container.messageDao.insert(MessageEntity("d1", dave, me, "dave one", 1L, false, receivedAt = now - 60_000))
                // The stranger's message is the newest, but it is flagged as a request, so it must
                // stay out of the Chats tab and the top row remains Carol.
                container.messageDao.insert(MessageEntity("s1", stranger, me, "psst", 3L, false, isRequest = true, receivedAt = now))
                // The group is stored already flagged deleted, with the stranger as creator and
                // the oldest time, yet the test expects it to keep its row until Alice removes it
                // at the end.
                container.groupStore.upsertGroup(GroupEntity("g1", "Old group", now - 120_000, stranger, "{}", "", 1, "member", deleted = true))
            }
            // The contacts were saved directly to the key store, so the counter is bumped to give
            // the screen a change to react to before its rows are awaited.
            container.contactsVersion.value += 1

            compose.waitForTag("chat_row_g1")
            // The group's row can appear before the others, so the count is polled rather than
            // read once.
            Harness.waitUntil(what = "three rows") { compose.rowIds().size == 3 }
            // Recency order traced: Carol now-1000, Dave now-60000, group now-120000.
            assertEquals(listOf(carol, dave, "g1"), compose.rowIds())
            compose.waitFor(hasTestTag("unread_$carol").and(hasAnyDescendant(hasText("2"))))
            compose.waitFor(hasTestTag("unread_$dave").and(hasAnyDescendant(hasText("1"))))
            // Confirms that the request never surfaced as chat text anywhere on this tab.
            assertTrue(compose.onAllNodes(hasText("psst")).fetchSemanticsNodes().isEmpty())
            compose.onNodeWithTag("tab_requests").performClick()
            compose.waitForTag("request_row_$stranger")
            compose.onNodeWithTag("tab_chats").performClick()

            // The search control is a toggle; the second click on the same tag closes search and
            // restores all three rows.
            compose.onNodeWithTag("chat_list_search").performClick()
            compose.onNodeWithTag("chat_list_search_input").performTextInput("dav")
            Harness.waitUntil(what = "search") { compose.rowIds() == listOf(dave) }
            compose.onNodeWithTag("chat_list_search").performClick()
            Harness.waitUntil(what = "search closed") { compose.rowIds().size == 3 }

            // A folder holding Carol's chat and the group.
            compose.onNodeWithTag("folder_add").performClick()
            compose.waitForTag("folder_name_input")
            compose.onNodeWithTag("folder_name_input").performTextInput("Work")
            // Inside the folder dialog, tapping a name selects that chat or group as a member.
            compose.onNodeWithText("Carol").performClick()
            compose.onNodeWithText("Old group").performClick()
            compose.onNodeWithTag("folder_save").performClick()
            // The folder is confirmed in the store before its tag is used, because that tag
            // contains the store-assigned id.
            Harness.waitUntil(what = "folder saved") { container.folderStore.folders.value.size == 1 }
            val folder = container.folderStore.folders.value.single()
            assertEquals("Work", folder.name)
            compose.waitForTag("filter_folder_${folder.id}")
            compose.onNodeWithTag("filter_folder_${folder.id}").performClick()
            // The filter keeps the list's recency order, so Carol still comes before the group.
            Harness.waitUntil(what = "folder filter") { compose.rowIds() == listOf(carol, "g1") }
            // The edit control is searched in the unmerged tree, where the tags of children inside
            // a merged node stay visible; it is scrolled into view first because the filter row
            // can extend past the screen.
            compose.onNodeWithTag("folder_edit_${folder.id}", useUnmergedTree = true).performScrollTo().performClick()
            compose.waitForTag("folder_delete")
            compose.onNodeWithTag("folder_delete").performClick()
            Harness.waitUntil(what = "folder deleted") { container.folderStore.folders.value.isEmpty() }
            compose.waitForTag("chat_row_g1")
            // With the folder gone, no filter applies and all three rows return.
            Harness.waitUntil(what = "all rows") { compose.rowIds().size == 3 }

            // The connection status in the top bar, with the server in use in its details.
            compose.onNodeWithTag("conn_status").performClick()
            // The connection details must show the relay URL this test harness uses.
            compose.waitForText(Harness.relayUrl)
            compose.onNodeWithText(str(R.string.cancel)).performClick()

            // Removal is offered on long press, so the long click is triggered directly as a
            // semantics action.
            compose.onNodeWithTag("chat_row_g1").performSemanticsAction(SemanticsActions.OnLongClick)
            compose.waitForTag("confirm_remove")
            compose.onNodeWithTag("confirm_remove").performClick()
            Harness.waitUntil(what = "group removed") { compose.rowIds() == listOf(carol, dave) }
            // The group's record is removed from the store as well as from the screen.
            assertNull(io { container.groupStore.getGroup("g1") })
        }
    }
}
