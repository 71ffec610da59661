package com.jalrivan.app.ui

private class GroupItemKey(
    private val key: (Int, GroupMessageUi) -> Any,
    private val items: List<GroupMessageUi>,
) : (Int) -> Any {
    /**
     * The key comes from the item at index i; an out-of-range index throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
