package com.valnebex.app.extension

import com.valnebex.app.enums.EConfigType

/** A whole custom JSON config rather than a share-link server. */
fun EConfigType.isComplexType(): Boolean = this == EConfigType.CUSTOM
