/*
 * Turns pointer input into pinch-zoom, pan and double-tap zoom, writing the results into Compose
 * states that the caller owns and reads to draw. handleGestures covers one touch sequence, from
 * the first down until every pointer lifts, so it must be called again for each gesture. lastTap
 * has to survive between those calls for a double tap to be seen.
 */
package com.telnotec.agnative.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.ranges.coerceIn

internal class ZoomableGestureHandler(
    private val scaleState: MutableState<Float>,
    private val offsetState: MutableState<Offset>,
    private val sizeState: MutableState<IntSize>,
    private val lastTapState: MutableState<Long>,
) {
    private var scale by scaleState
    private var offset by offsetState
    private var lastTap by lastTapState

    suspend fun AwaitPointerEventScope.handleGestures() {
        val down = awaitFirstDown(requireUnconsumed = false)
        var transformed = false
        var maxPointers = 1
        // A finger that travels past the touch slop swipes (a parent pager's fling, say): no tap.
        var swiped = false
        do {
            val event = awaitPointerEvent()
            // Keeps the highest number of fingers down at once, so a touch that used two fingers
            // never counts as a tap.
            maxPointers = max(maxPointers, event.changes.count { it.pressed })
            if (event.changes.any { (it.position - down.position).getDistance() > viewConfiguration.touchSlop }) swiped = true
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            // At scale 1 a plain drag is left unconsumed, so parent scrolling still gets it.
            if (zoom != 1f || (scale > 1f && pan != Offset.Zero)) {
                // For example, 4.8 × 1.1 = 5.28 is held at 5.
                scale = (scale * zoom).coerceIn(1f, 5f)
                offset = clamp(offset + pan, scale, sizeState)
                event.changes.forEach { if (it.positionChanged()) it.consume() }
                transformed = true
            }
        } while (event.changes.any { it.pressed })
        // A single-finger tap without transform or swipe: two such taps within 350 ms toggle the zoom
        if (!transformed && !swiped && maxPointers == 1) {
            val now = System.currentTimeMillis()
            if (now - lastTap < 350) {
                // Scale 2.5 resets to 1, and scale 1 zooms to 2.5.
                scale = if (scale > 1.2f) 1f else 2.5f
                offset = clamp(offset, scale, sizeState)
                // Zeroing lastTap keeps a third quick tap from toggling the zoom again.
                lastTap = 0L
            } else {
                lastTap = now
            }
        }
    }
}
