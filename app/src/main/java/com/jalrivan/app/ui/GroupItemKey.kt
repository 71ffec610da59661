/*
 * Adapts an index-and-item key function to an index-only one by reading items[i].
 */
package com.jalrivan.app.ui

import com.jalrivan.app.db.GroupMessageEntity

private class GroupItemKey(
    private val key: (Int, GroupMessageEntity) -> Any,
    private val items: List<GroupMessageEntity>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
