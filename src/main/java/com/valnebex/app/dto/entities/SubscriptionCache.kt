package com.valnebex.app.dto.entities

/** A stored subscription under its guid. */
data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
