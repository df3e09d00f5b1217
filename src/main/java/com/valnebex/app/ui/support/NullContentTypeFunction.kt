package com.valnebex.app.ui.support

// تابعی که برای هر آیتم فهرست null برمی‌گرداند.
internal object NullContentTypeFunction : (Any) -> Void? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(it: Any): Void? = null
}
