/*
 * Draws a pill-shaped bottom bar with status text on the left and a round start/stop knob on the
 * right, at most 480dp wide and raised above the navigation bar. Tapping the pill sends
 * MainAction.TestCurrentServer. Tapping the knob sends MainAction.ToggleService and, when the
 * service is not running, spins the icon two full turns over three seconds. The caller owns
 * isRunning, and the bar only mirrors it in the icon, the colour and the spin reset.
 */
package com.valnebex.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valnebex.app.R
import com.valnebex.app.ui.compose.colorFabActive
import com.valnebex.app.ui.compose.colorFabInactiveDark
import com.valnebex.app.ui.compose.colorFabInactiveLight

import kotlinx.coroutines.launch

private val KNOB_SIZE = 56.dp
private val BAR_MAX_WIDTH = 480.dp

/**
 * TEXT_MAX_SP also sets the track height, so the track is always sized for the largest font and
 * never changes while the text shrinks.
 */
private const val TEXT_MAX_SP = 14f
private const val TEXT_MIN_SP = 10f
private const val TEXT_LINE_HEIGHT_FACTOR = 1.3f

@Composable
fun MainBottomBar(
    displayText: String,
    isRunning: Boolean,
    isDarkTheme: Boolean,
    onAction: (MainAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val coroutineScope = rememberCoroutineScope()
    // Icon rotation in degrees, kept across recompositions and starting at 0.
    val rotAnim = remember { Animatable(0f) }
    val textLayoutDirection = LocalLayoutDirection.current

    // When the service stops, the rotation snaps back to 0. Without this the value would stay at
    // 720 after a run, and the next animateTo(720f) would have nothing to animate.
    LaunchedEffect(isRunning) {
        if (!isRunning) rotAnim.snapTo(0f)
    }

    val density = LocalDensity.current
    // Height of two text lines at the largest font, converted using the font scale. At scale 1.0
    // it is 14 × 1.3 × 2 = 36.4dp, so the track is max(60, 56.4) = 60dp. At scale 1.5 the text
    // needs 54.6 + 20 = 74.6dp, which wins.
    val twoLinesTextHeight = with(density) { (TEXT_MAX_SP * TEXT_LINE_HEIGHT_FACTOR * 2).sp.toDp() }
    val trackHeight = maxOf(KNOB_SIZE + 4.dp, twoLinesTextHeight + 20.dp)
    // Equal gap above and below the knob, for example (60 − 56) / 2 = 2dp. It is reused as the
    // knob's end padding so the right-hand gap matches.
    val knobTopPadding = (trackHeight - KNOB_SIZE) / 2

    Box(
        modifier = modifier
            .widthIn(max = BAR_MAX_WIDTH)
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 14.dp)
    ) {
        // Keep the knob on the right regardless of locale; the text restores the original direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Box(modifier = Modifier.fillMaxWidth().height(trackHeight)) {
                // matchParentSize draws the pill without affecting the track's size. The knob is
                // drawn later, on top, so taps on it do not reach this clickable.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .shadow(3.dp, CircleShape)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                        .clickable { onAction(MainAction.TestCurrentServer) }
                )

                // Restores the caller's direction so that Start alignment follows the locale
                // inside the text area.
                CompositionLocalProvider(LocalLayoutDirection provides textLayoutDirection) {
                    // absolutePadding uses physical sides. This keeps the knob's reserve, 56dp +
                    // knobTopPadding + 8dp, on the right even when the text is laid out right to
                    // left.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxWidth()
                            .absolutePadding(
                                left = 20.dp,
                                right = KNOB_SIZE + knobTopPadding + 8.dp
                            ),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Keyed on displayText, so new text starts again at 14sp. Otherwise the
                        // font only ever shrinks.
                        var textFontSize by remember(displayText) { mutableFloatStateOf(TEXT_MAX_SP) }
                        Text(
                            text = displayText,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = textFontSize.sp,
                                lineHeight = (textFontSize * TEXT_LINE_HEIGHT_FACTOR).sp,
                                lineHeightStyle = LineHeightStyle(
                                    alignment = LineHeightStyle.Alignment.Center,
                                    trim = LineHeightStyle.Trim.None
                                )
                            ),
                            textAlign = TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            // Shrink the font step by step until the text fits or the minimum is reached.
                            onTextLayout = { layoutResult ->
                                if (layoutResult.hasVisualOverflow && textFontSize > TEXT_MIN_SP) {
                                    // Each overflowing layout lowers the size by 1sp, and the
                                    // state write triggers another layout. Going from 14 down to
                                    // 10 takes at most four extra passes. At 10sp any remaining
                                    // overflow is shown with an ellipsis.
                                    textFontSize = (textFontSize - 1f).coerceAtLeast(TEXT_MIN_SP)
                                }
                            },
                            modifier = Modifier.semantics {
                                // Gives screen readers the full text even when it is visually cut
                                // off.
                                contentDescription = displayText
                            }
                        )
                    }
                }

                FloatingActionButton(
                    onClick = {
                        if (!isRunning) {
                            // The spin runs in the composition's scope and does not delay the
                            // action, because onAction is called right away.
                            coroutineScope.launch {
                                rotAnim.animateTo(720f, animationSpec = tween(3000))
                            }
                        }
                        onAction(MainAction.ToggleService)
                    },
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = knobTopPadding)
                        .size(KNOB_SIZE),
                    shape = CircleShape,
                    containerColor = when {
                        // Running takes precedence over the theme, so the active colour shows in
                        // both light and dark themes.
                        isRunning -> colorFabActive
                        isDarkTheme -> colorFabInactiveDark
                        else -> colorFabInactiveLight
                    }
                ) {
                    // Reading rotAnim.value inside graphicsLayer applies each animation frame as a
                    // layer change.
                    Icon(
                        painter = if (isRunning) painterResource(R.drawable.ic_stop_24dp)
                            else painterResource(R.drawable.ic_play_24dp),
                        contentDescription = stringResource(if (isRunning) R.string.acc_stop else R.string.acc_start),
                        modifier = Modifier
                            .size(24.dp)
                            .graphicsLayer { rotationZ = rotAnim.value },
                        tint = Color.White
                    )
                }
            }
        }
    }
}
