package com.valnebex.app.ui.support

// تابعی که برای هر آیتم فهرست null برمی‌گرداند.
internal object NullKeyFunction : (Any) -> Void? {
    /**
     * Every item gets the same null key.
     */
    override fun invoke(it: Any): Void? = null
}
