/*
 * Turns a key function that takes an index and an item into one that takes only the index, looking
 * the item up in the list.
 */
package com.example.chatapp.ui.screens

class DefaultIndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
