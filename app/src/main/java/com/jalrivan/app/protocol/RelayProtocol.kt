/*
 * Holds the relay message `type` tags as compile-time string constants, grouped into channel,
 * group, handle, post-notify and TURN-credential families. Many requests have a reply tag built
 * from the same stem plus a suffix such as _ack, _page, _snapshot or _result. Because const vals
 * are inlined at each use, changing a value means callers must be recompiled, and each string must
 * match the relay's spelling exactly.
 */
package com.jalrivan.app.protocol

/** Wire `type` values exchanged with the relay. */
const val WireTypeChannelSubscribe = "channel_subscribe"

/**
 * Reply tag for channel_subscribe; the same stem-plus-_ack pattern repeats for the publish, delete
 * and register pairs below.
 */
const val WireTypeChannelSubscribeAck = "channel_subscribe_ack"

const val WireTypeChannelUnsubscribe = "channel_unsubscribe"

const val WireTypeChannelUnsubscribeAck = "channel_unsubscribe_ack"

const val WireTypeChannelPostsFetch = "channel_posts_fetch"

/**
 * Answers channel_posts_fetch; the same fetch/page pairing recurs for comments.
 */
const val WireTypeChannelPostsPage = "channel_posts_page"

const val WireTypeChannelPostPublish = "channel_post_publish"

const val WireTypeChannelPostPublishAck = "channel_post_publish_ack"

const val WireTypeChannelStateFetch = "channel_state_fetch"

const val WireTypeChannelStateSnapshot = "channel_state_snapshot"

const val WireTypeChannelStatePublish = "channel_state_publish"

const val WireTypeChannelStatePublishAck = "channel_state_publish_ack"

const val WireTypeChannelSubsFetch = "channel_subs_fetch"

const val WireTypeChannelSubsList = "channel_subs_list"

/**
 * Count request, separate from channel_subs_fetch, whose reply is a list.
 */
const val WireTypeChannelSubsCount = "channel_subs_count"

const val WireTypeChannelSubsCountResult = "channel_subs_count_result"

const val WireTypeChannelError = "channel_error"

const val WireTypeGroupStateFetch = "group_state_fetch"

const val WireTypeGroupStateSnapshot = "group_state_snapshot"

const val WireTypeGroupStatePublish = "group_state_publish"

const val WireTypeGroupStatePublishAck = "group_state_publish_ack"

const val WireTypeGroupDelete = "group_delete"

const val WireTypeGroupDeleteAck = "group_delete_ack"

const val WireTypeGroupDeleted = "group_deleted"

const val WireTypeGroupError = "group_error"

const val WireTypeChannelCommentsFetch = "channel_comments_fetch"

const val WireTypeChannelCommentsPage = "channel_comments_page"

const val WireTypeChannelCommentPublish = "channel_comment_publish"

const val WireTypeChannelCommentPublishAck = "channel_comment_publish_ack"

const val WireTypeChannelDelete = "channel_delete"

const val WireTypeChannelDeleteAck = "channel_delete_ack"

const val WireTypeChannelDeleted = "channel_deleted"

const val WireTypeHandleError = "handle_error"

const val WireTypeChannelPostNotify = "channel_post_notify"

const val WireTypeRegisterChannelHandle = "register_channel_handle"

const val WireTypeRegisterChannelHandleAck = "register_channel_handle_ack"

const val WireTypeLookupChannelHandle = "lookup_channel_handle"

const val WireTypeLookupChannelHandleResult = "lookup_channel_handle_result"

/**
 * No matching reply tag is defined in this set.
 */
const val WireTypeSubscribeByHandle = "subscribe_by_handle"

const val WireTypeGetTurnCredentials = "get_turn_credentials"

/**
 * Reply to get_turn_credentials; unlike the other pairs, it drops the request's get_ prefix
 * instead of keeping the whole stem.
 */
const val WireTypeTurnCredentialsResult = "turn_credentials_result"
