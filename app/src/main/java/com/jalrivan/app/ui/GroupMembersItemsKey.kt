/*
 * Adapts a per-item key function to index lookup via base[index].
 */
package com.jalrivan.app.ui

// 把按索引取 key 转为按条目取 key。
class GroupMembersItemsKey(
    private val keyOf: (Any?) -> Any?,
    private val base: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keyOf(base[index])
}
