package com.valnebex.app.ui.main

// Default content type for location picker items: always null
object LocationPickerDefaultContentType : (Any?) -> Any? {
    /**
     * Null puts every item in one content type, so any item's layout can be reused for another.
     */
    override fun invoke(item: Any?): Nothing? = null
}
