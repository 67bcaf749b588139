/*
 * Returns null for every item, so all items share one content type.
 */
package com.cymenex.bookrag.feature.chat

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
