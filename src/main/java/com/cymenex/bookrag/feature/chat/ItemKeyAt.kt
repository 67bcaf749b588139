package com.cymenex.bookrag.feature.chat

/**
 * Maps a list index to its item's key; the index must be within items.
 */
private class ItemKeyAt(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val invoke: Any
        val obj = this.items.get(index)
        invoke = this.key.invoke(obj)
        return invoke
    }
}
