/*
 * Declares the app's navigation routes as a sealed hierarchy. Fixed screens are singleton objects
 * with a literal route. Screens that take arguments are data classes whose route is a template
 * with brace placeholders. Each such class's companion exposes ROUTE, the same template used to
 * register a destination, and createRoute, which fills in real values to navigate there. The
 * template passed to the superclass and ROUTE are separate copies of the same literal, so they
 * must be edited together.
 */
package com.jalrivan.app.ui

/**
 * route is the only state. For the data classes it holds the template, not a filled-in path, so
 * Chat("abc").route is still "chat/{contactPubKey}".
 */
sealed class Screen(val route: String) {
    object Onboarding : Screen("onboarding")
    object SeedPhrase : Screen("seed_phrase")
    object ChatList : Screen("chat_list")
    object Settings : Screen("settings")
    object ScanQr : Screen("scan_qr")
    object MyQr : Screen("my_qr")
    object PairingShowCode : Screen("pairing_show_code")
    object PairingEnterCode : Screen("pairing_enter_code")
    object PairingComplete : Screen("pairing_complete")
    object GroupList : Screen("groups")
    object GroupCreate : Screen("groups/create")
    object ChannelList : Screen("channels")
    object ChannelCreate : Screen("channels/create")
    object Calls : Screen("call_history")
    object Username : Screen("username")
    object ClaimUsername : Screen("claim_username")

    data class Chat(val contactPubKey: String) : Screen("chat/{contactPubKey}") {
        companion object {
            const val ROUTE = "chat/{contactPubKey}"
            /**
             * The key is interpolated unchanged, so createRoute("ab12") gives "chat/ab12". A value
             * containing "/" would add a path segment and no longer match ROUTE.
             */
            fun createRoute(contactPubKey: String) = "chat/$contactPubKey"
        }
    }

    data class ContactProfile(val contactPubKey: String) : Screen("contact_profile/{contactPubKey}") {
        companion object {
            const val ROUTE = "contact_profile/{contactPubKey}"
            fun createRoute(contactPubKey: String) = "contact_profile/$contactPubKey"
        }
    }

    data class GroupChat(val groupId: String) : Screen("groups/chat/{groupId}") {
        companion object {
            const val ROUTE = "groups/chat/{groupId}"
            fun createRoute(groupId: String) = "groups/chat/$groupId"
        }
    }

    data class GroupMembers(val groupId: String) : Screen("groups/members/{groupId}") {
        companion object {
            const val ROUTE = "groups/members/{groupId}"
            fun createRoute(groupId: String) = "groups/members/$groupId"
        }
    }

    data class FolderEdit(val folderId: String) : Screen("folders/edit/{folderId}") {
        companion object {
            const val ROUTE = "folders/edit/{folderId}"
            /**
             * NEW is a reserved folderId value, and createRoute(NEW) yields "folders/edit/new".
             */
            const val NEW = "new"
            fun createRoute(folderId: String) = "folders/edit/$folderId"
        }
    }

    data class ChannelFeed(val channelId: String) : Screen("channel/{channelId}") {
        companion object {
            const val ROUTE = "channel/{channelId}"
            fun createRoute(channelId: String) = "channel/$channelId"
        }
    }

    data class ChannelPost(val channelId: String, val postId: String) : Screen("channel/{channelId}/post/{postId}") {
        companion object {
            const val ROUTE = "channel/{channelId}/post/{postId}"
            /**
             * Argument order follows the template, so createRoute("c1", "p9") gives
             * "channel/c1/post/p9".
             */
            fun createRoute(channelId: String, postId: String) = "channel/$channelId/post/$postId"
        }
    }

    data class ChannelSettings(val channelId: String) : Screen("channel/{channelId}/settings") {
        companion object {
            const val ROUTE = "channel/{channelId}/settings"
            fun createRoute(channelId: String) = "channel/$channelId/settings"
        }
    }

    data class GroupCall(val callId: String, val groupId: String) : Screen("group_call/in/{callId}/{groupId}") {
        companion object {
            const val ROUTE = "group_call/in/{callId}/{groupId}"
            /**
             * callId comes before groupId here and in ROUTE. Swapped arguments still produce a
             * matching route, but with the ids in the wrong places.
             */
            fun createRoute(callId: String, groupId: String) = "group_call/in/$callId/$groupId"
        }
    }
}
