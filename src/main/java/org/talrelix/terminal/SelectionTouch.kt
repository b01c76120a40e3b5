/*
 * Pixel geometry for touch selection: mapping a handle drag to a target point, stretching touches
 * so edges are reachable, edge auto-scroll speed, and magnifier placement. All functions are pure;
 * magnifierSourceTopLeft's result is meant to feed magnifiedCellBounds as sourceTopLeft.
 */
package org.talrelix.terminal

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Maps a dragged selection handle's finger [position] to the point to select. Pure.
 *
 * Per axis, the point where the drag started ([down]) maps to [anchor]. Moving from there toward
 * either edge sweeps linearly to that edge, which is reached [inset] px short of it (or halfway
 * between [down] and the edge, whichever is closer to [down]).
 */
fun selectionHandleDragPosition(
    position: Offset,
    down: Offset,
    anchor: Offset,
    width: Float,
    height: Float,
    inset: Float,
): Offset = Offset(
    selectionHandleDragPositionAxis(inset, position.x, down.x, anchor.x, width),
    selectionHandleDragPositionAxis(inset, position.y, down.y, anchor.y, height),
)

private fun selectionHandleDragPositionAxis(
    edgePadding: Float,
    value: Float,
    downValue: Float,
    anchorValue: Float,
    viewportSize: Float,
): Float {
    // An empty or negative viewport always maps to 0.
    if (viewportSize <= 0f) return 0f

    val clampedDown = downValue.coerceIn(0f, viewportSize)
    // The grab radius is capped at a quarter of the viewport, and each sweep endpoint lies at
    // least halfway from down to its edge. Example: size 100, inset 20, down 50 gives lower 20 and
    // upper 80.
    val grabRadius = minOf(edgePadding, viewportSize / 4f)
    val lowerAnchor = minOf(grabRadius, clampedDown / 2f)
    val upperAnchor = maxOf(viewportSize - grabRadius, (viewportSize + clampedDown) / 2f)
    val clampedAnchor = anchorValue.coerceIn(0f, viewportSize)
    // Until the finger moves off its starting point, the handle stays at the anchor instead of
    // jumping.
    if (value == clampedDown) return clampedAnchor

    return if (value < clampedDown) {
        // The two sides can only be equal when down is 0, so this guard avoids dividing by zero.
        if (clampedDown == lowerAnchor) {
            0f
        } else {
            // Continuing the example with anchor 40: a value of 35 gives progress (35-20)/30 =
            // 0.5, so the result is 20.
            val progress = ((value - lowerAnchor) / (clampedDown - lowerAnchor)).coerceIn(0f, 1f)
            clampedAnchor * progress
        }
    } else {
        if (upperAnchor == clampedDown) {
            viewportSize
        } else {
            // With the same numbers, 65 gives progress 15/30 = 0.5, so the result is 40 + 60 × 0.5
            // = 70.
            val progress = ((value - clampedDown) / (upperAnchor - clampedDown)).coerceIn(0f, 1f)
            clampedAnchor + (viewportSize - clampedAnchor) * progress
        }
    }
}

/**
 * Stretches positions near each edge so that the outermost [inset] px reach the edge itself,
 * easing back to the unchanged position [transition] px from the edge.
 */
fun edgeReachPosition(
    position: Offset,
    width: Float,
    height: Float,
    inset: Float,
    transition: Float,
): Offset = Offset(
    edgeReachAxis(position.x, width, inset, transition),
    edgeReachAxis(position.y, height, inset, transition),
)

fun edgeReachAxis(
    value: Float,
    length: Float,
    inset: Float,
    transition: Float,
): Float {
    if (length <= 0f) return 0f
    // Capping padding at half the radius keeps radius - padding positive, so the division below is
    // safe.
    val radius = minOf(transition, length / 2f)
    val padding = minOf(inset, radius / 2f)
    val clamped = value.coerceIn(0f, length)
    if (radius <= 0f || padding <= 0f) return clamped
    return when {
        clamped <= padding -> 0f
        // Example: length 100, inset 10, transition 40 gives radius 40 and padding 10; a value of
        // 25 maps to 15 × 40 / 30 = 20.
        clamped < radius -> (clamped - padding) * radius / (radius - padding)
        clamped <= length - radius -> clamped
        clamped < length - padding ->
            length - edgeReachAxis(length - clamped, length, inset, transition)
        else -> length
    }
}

/**
 * Signed auto-scroll speed for a point [y] inside a [height] px viewport with [edge] px bands at
 * the top and bottom: positive in the top band, negative in the bottom band, growing toward the
 * edge, and zero outside the bands.
 */
fun selectionAutoScrollVelocity(y: Float, height: Float, edge: Float): Float {
    if (height <= 0f || edge <= 0f) return 0f
    val band = minOf(edge, height / 2f)
    val baseline = 5f
    val max = 25f
    return when {
        // Speeds run from 5 at the band's inner edge to 30 at the screen edge; y = 50 with a 100
        // px band gives 17.5.
        y < band -> baseline + max * (1f - y.coerceAtLeast(0f) / band)
        y > height - band -> -(baseline + max * (1f - (height - y).coerceAtLeast(0f) / band))
        else -> 0f
    }
}

/**
 * Top-left of the [loupeSize] px magnifier's source region when magnifying [target] by [scale],
 * centred so [target] maps to the magnifier centre. Pure.
 */
fun magnifierSourceTopLeft(
    target: Offset,
    loupeSize: Float,
    scale: Float,
): Offset = Offset(
    target.x - loupeSize / (2f * scale),
    target.y - loupeSize / (2f * scale),
)

/**
 * Bounds, inside a magnifier showing [sourceTopLeft] onward at [scale], of the grid cell that
 * contains [target].
 */
fun magnifiedCellBounds(
    target: Offset,
    cellWidth: Float,
    cellHeight: Float,
    sourceTopLeft: Offset,
    scale: Float,
): Rect {
    // Integer truncation picks the cell; negative coordinates round toward zero rather than down.
    val col = (target.x / cellWidth).toInt()
    val row = (target.y / cellHeight).toInt()
    val left = (col * cellWidth - sourceTopLeft.x) * scale
    val top = (row * cellHeight - sourceTopLeft.y) * scale
    return Rect(left, top, left + cellWidth * scale, top + cellHeight * scale)
}
