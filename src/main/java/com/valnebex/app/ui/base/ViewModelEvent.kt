package com.valnebex.app.ui.base

/**
 * Marker for one-shot events a view model sends to its screen.
 */
interface ViewModelEvent
