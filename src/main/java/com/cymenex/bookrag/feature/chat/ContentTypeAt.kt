/*
 * Returns the content type of the message at the given index. An index outside items throws.
 */
package com.cymenex.bookrag.feature.chat

private class ContentTypeAt(
    private val contentType: (UiMessage) -> Any?,
    private val items: List<UiMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
