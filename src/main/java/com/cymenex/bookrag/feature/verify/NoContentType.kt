/*
 * Content-type function that returns null for any item, whatever its value.
 */
package com.cymenex.bookrag.feature.verify

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
