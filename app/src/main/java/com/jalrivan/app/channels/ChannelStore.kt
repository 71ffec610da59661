/*
 * Gives the rest of the app one place to read and write channel data, spread over five DAOs for
 * channels, admins, posts, comments and subscriptions. Most methods pass straight through to a
 * single DAO: Flow-returning ones give live streams, while get and list calls return one-shot
 * results. Only deleteChannel and replaceAdmins chain several DAO calls, and they depend on that
 * order.
 */
package com.jalrivan.app.channels

import com.jalrivan.app.db.ChannelAdminDao
import com.jalrivan.app.db.ChannelAdminEntity
import com.jalrivan.app.db.ChannelCommentDao
import com.jalrivan.app.db.ChannelCommentEntity
import com.jalrivan.app.db.ChannelDao
import com.jalrivan.app.db.ChannelEntity
import com.jalrivan.app.db.ChannelPostDao
import com.jalrivan.app.db.ChannelPostEntity
import com.jalrivan.app.db.ChannelStamp
import com.jalrivan.app.db.ChannelSubscriptionDao
import com.jalrivan.app.db.ChannelSubscriptionEntity
import kotlinx.coroutines.flow.Flow

class ChannelStore(
    private val channelDao: ChannelDao,
    private val adminDao: ChannelAdminDao,
    private val postDao: ChannelPostDao,
    private val commentDao: ChannelCommentDao,
    private val subDao: ChannelSubscriptionDao
) {
    fun upsertChannel(c: ChannelEntity) = channelDao.upsert(c)
    fun getChannel(channelId: String): ChannelEntity? = channelDao.get(channelId)
    fun observeChannel(channelId: String): Flow<ChannelEntity?> = channelDao.observeById(channelId)
    fun listChannels(): List<ChannelEntity> = channelDao.listAll()
    fun observeChannels(): Flow<List<ChannelEntity>> = channelDao.observeAll()
    /**
     * Not scoped to one channel, unlike observePosts, so callers get one stream covering every
     * channel.
     */
    fun observeLatestPosts(): Flow<List<ChannelPostEntity>> = postDao.observeLatestPerChannel()
    fun observePostStamps(): Flow<List<ChannelStamp>> = postDao.observeStamps()

    // Removes dependent rows first, then the channel itself.
    fun deleteChannel(channelId: String) {
        commentDao.deleteByChannel(channelId)
        postDao.deleteByChannel(channelId)
        adminDao.deleteByChannel(channelId)
        // Subscriptions are looked up and deleted by channel id alone, so this clears the
        // channel's subscription by that key.
        subDao.delete(channelId)
        channelDao.delete(channelId)
    }

    /**
     * Unlike deleteChannel, this touches only the channel row, leaving its posts, comments, admins
     * and subscription in place.
     */
    fun markChannelDeleted(channelId: String) = channelDao.markDeleted(channelId)

    /**
     * Clearing first drops every admin missing from the new list, so an empty list leaves the
     * channel with no admins.
     */
    fun replaceAdmins(channelId: String, admins: List<String>) {
        adminDao.deleteByChannel(channelId)
        admins.forEach { adminDao.upsert(ChannelAdminEntity(channelId, it)) }
    }

    /**
     * Returns only each admin's pubKey; the channel id is dropped.
     */
    fun listAdmins(channelId: String): List<String> =
        adminDao.listByChannel(channelId).map { it.pubKey }

    fun upsertPost(p: ChannelPostEntity) = postDao.upsert(p)
    fun getPost(postId: String): ChannelPostEntity? = postDao.get(postId)
    fun listPosts(channelId: String): List<ChannelPostEntity> = postDao.listByChannel(channelId)
    fun observePosts(channelId: String): Flow<List<ChannelPostEntity>> = postDao.observeByChannel(channelId)

    fun upsertComment(c: ChannelCommentEntity) = commentDao.upsert(c)
    fun getComment(commentId: String): ChannelCommentEntity? = commentDao.get(commentId)
    /**
     * Comments need both ids, so a post id alone finds nothing.
     */
    fun listComments(channelId: String, postId: String): List<ChannelCommentEntity> =
        commentDao.listByPost(channelId, postId)
    fun observeComments(channelId: String, postId: String): Flow<List<ChannelCommentEntity>> =
        commentDao.observeByPost(channelId, postId)

    fun upsertSubscription(s: ChannelSubscriptionEntity) = subDao.upsert(s)
    fun getSubscription(channelId: String): ChannelSubscriptionEntity? = subDao.get(channelId)
    fun listSubscriptions(): List<ChannelSubscriptionEntity> = subDao.listAll()
    fun deleteSubscription(channelId: String) = subDao.delete(channelId)
}
