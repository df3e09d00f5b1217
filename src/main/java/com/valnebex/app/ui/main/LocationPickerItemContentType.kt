/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.valnebex.app.ui.main

class LocationPickerItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
