/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.valnebex.app.ui.main

class LocationPickerItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
