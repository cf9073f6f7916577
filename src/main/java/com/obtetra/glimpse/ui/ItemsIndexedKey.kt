/*
 * Turns an index-and-item key function into an index-only key lookup.
 */
package com.obtetra.glimpse.ui

private class ItemsIndexedKey(val key: ((index: Int, item: Any) -> Any), val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
