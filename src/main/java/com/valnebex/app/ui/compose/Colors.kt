package com.valnebex.app.ui.compose

import androidx.compose.ui.graphics.Color

/** Delay text of a tested server. */
val colorPing = Color(0xFF2E7D32)

/** Delay text of a server whose test failed. */
val colorPingRed = Color(0xFFC62828)

/** Config type label in a server row. */
val colorConfigType = Color(0xFF00897B)

/** Connect button while the service runs. */
val colorFabActive = Color(0xFF43A047)

/** Connect button while stopped, dark theme. */
val colorFabInactiveDark = Color(0xFF616161)

/** Connect button while stopped, light theme. */
val colorFabInactiveLight = Color(0xFF9E9E9E)
