/*
 * Adapts a per-item contentType function to index lookup through base[index].
 */
package com.jalrivan.app.ui

// 把按索引取 contentType 转为按条目取 contentType。
class GroupMembersItemsContentType(
    private val typeOf: (Any?) -> Any?,
    private val base: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = typeOf(base[index])
}
