/*
 * Maps every index to null; reading items[i] first makes out-of-range indexes throw.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.db.GroupMessageEntity

private class GroupItemType(
    private val items: List<GroupMessageEntity>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
