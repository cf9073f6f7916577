/*
 * Gives every list index a null content type, after reading that item.
 */
package com.obtetra.glimpse.ui

private class ItemsIndexedContentType(val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
