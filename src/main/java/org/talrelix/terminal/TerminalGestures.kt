/*
 * The terminal's gestures, one per pointer-down: a tap focuses and opens the keyboard or a link
 * (two taps select a word), a vertical drag scrolls back (or sends pages on the alternate screen),
 * a long press starts a selection that the drag extends, a press on a selection handle moves that
 * end, and two fingers zoom. A finished selection goes to the clipboard.
 */
package org.talrelix.terminal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The kinds a pointer-down can turn into, decided once before the gesture's own handling begins.
 */
private enum class Gesture { TAP, SCROLL, LONG_PRESS, ZOOM }

/**
 * Tap targets without an OSC 8 link: http or https, then everything up to whitespace, an angle
 * bracket or a quote.
 */
private val URL = Regex("""https?://[^\s<>"']+""")

/**
 * Runs one gesture per pointer-down on the pointer input scope. The outcome is written into the
 * passed states, which the view reads for the magnifier, handle dragging, user scrolling and zoom.
 * The first event is accepted even if already consumed, so the terminal still sees touches that
 * children handled.
 */
internal suspend fun CoroutineScope.handleTapAndDrag(
    pointerInputScope: PointerInputScope,
    density: Density,
    activeScrollAnimationJob: Job?,
    tapTracker: TerminalWithAccessibilityTapTracker,
    viewConfiguration: ViewConfiguration,
    touchSlopSquared: Float,
    baseCharWidth: Float,
    screenState: TerminalScreenState,
    baseCharHeight: Float,
    selectionManager: SelectionManager,
    textPaint: TerminalTextPaint,
    haptic: HapticFeedback,
    scrollOffset: Animatable<Float, AnimationVector1D>,
    terminalEmulator: TerminalEmulatorImpl,
    focusRequester: FocusRequester,
    showMagnifierState: MutableState<Boolean>,
    magnifierFingerPositionState: MutableState<Offset>,
    magnifierTargetPositionState: MutableState<Offset>,
    isDraggingHandleState: MutableState<Boolean>,
    currentOnPageGestureState: State<(Int) -> Unit>,
    isUserScrollingState: MutableState<Boolean>,
    isZoomingState: MutableState<Boolean>,
    zoomOriginState: MutableState<TransformOrigin>,
    zoomScaleState: MutableState<Float>,
    zoomOffsetState: MutableState<Offset>,
    currentOnHyperlinkClickState: State<(String) -> Unit>,
    currentKeyboardEnabledState: State<Boolean>,
    currentShouldShowImeState: State<Boolean>,
    imeInputViewState: MutableState<ImeInputView?>,
    currentOnTerminalTapState: State<() -> Unit>,
) {
    // Jobs launched inside the pointer loop go through this outer scope, so they run alongside the
    // gesture instead of inside its restricted suspension.
    val scope = this
    // Bands at the edges: touches within edge/2 reach the edge, and selection scrolls within edge.
    val edge = with(density) { 32.dp.toPx() }
    // A press within this distance of a handle's point picks that handle.
    val handleRadius = with(density) { 24.dp.toPx() }
    // Maps pixels to cells at the scroll offset current at call time, so a call after auto-scroll
    // gives a different cell for the same pixel.
    fun cellAt(position: Offset) = screenState.cellAt(position, scrollOffset.value)
    // Positive pixels scroll back toward older lines. The offset is clamped, with 0 showing the
    // live screen and maxScroll the oldest scrollback line.
    fun scrollBy(pixels: Float) = scope.launch {
        scrollOffset.snapTo((scrollOffset.value + pixels).coerceIn(0f, screenState.maxScroll))
    }

    // Follows one pointer by id, consuming and reporting each move until it lifts. It returns the
    // lifting change, or the event's first change if that pointer is absent.
    suspend fun AwaitPointerEventScope.track(id: Long, onMove: (PointerInputChange) -> Unit): PointerInputChange {
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id.value == id } ?: return currentEvent.changes.first()
            if (!change.pressed) return change
            change.consume()
            onMove(change)
        }
    }

    // Releasing a selection: the filter's choice becomes the end, and the text goes to the clipboard.
    fun finishSelection(filter: SelectionReleaseFilter<TerminalCell>, timeMillis: Long) {
        // A null result keeps the end the last move set.
        filter.resultAtRelease(timeMillis)?.let { selectionManager.end = it }
        showMagnifierState.value = false
        isDraggingHandleState.value = false
        selectionManager.copy(screenState)
    }

    pointerInputScope.awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // A new filter for each gesture, fed each cell the selection end passes through together
        // with its time.
        val filter = SelectionReleaseFilter<TerminalCell>()

        // A press on a selection handle drags that end; the other end stays as the anchor.
        val range = selectionManager.range()
        // Handle hits are checked before tap, scroll or long press are considered, so a press on a
        // handle never starts any of those.
        if (range != null) {
            // The start handle sits at the bottom-left of the first cell and the end handle at the
            // bottom-right of the last. When both are in reach, the start handle wins because it
            // is tested first.
            val startHandle = screenState.positionOf(range.first, scrollOffset.value) + Offset(0f, screenState.cellHeight)
            val endHandle = screenState.positionOf(range.second, scrollOffset.value) + Offset(screenState.cellWidth, screenState.cellHeight)
            val moving = when {
                (down.position - startHandle).getDistance() <= handleRadius -> range.first
                (down.position - endHandle).getDistance() <= handleRadius -> range.second
                else -> null
            }
            if (moving != null) {
                // Pinning the opposite end means the dragged end can pass it and the selection
                // simply flips direction.
                selectionManager.anchor = if (moving == range.first) range.second else range.first
                isDraggingHandleState.value = true
                showMagnifierState.value = true
                // The centre of the dragged cell is passed on with the press point to work out
                // where the finger's moves land.
                val anchor = screenState.positionOf(moving, scrollOffset.value) +
                    Offset(screenState.cellWidth / 2, screenState.cellHeight / 2)
                val up = track(down.id.value) { change ->
                    val target = selectionHandleDragPosition(change.position, down.position, anchor, screenState.width, screenState.height, edge / 2)
                    selectionManager.end = cellAt(target).also { filter.record(it, change.uptimeMillis) }
                    magnifierFingerPositionState.value = change.position
                    magnifierTargetPositionState.value = target
                }
                finishSelection(filter, up.uptimeMillis)
                return@awaitEachGesture
            }
        }

        // The first test to hold ends the wait. A second pressed finger gives zoom, checked before
        // a lift so a pinch is never read as a tap. A lift gives a tap, and a move beyond the slop
        // gives a scroll. If nothing happens before the timeout, it is a long press.
        val gesture = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            var found: Gesture? = null
            while (found == null) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                found = when {
                    event.changes.count { it.pressed } > 1 -> Gesture.ZOOM
                    change == null || !change.pressed -> Gesture.TAP
                    (change.position - down.position).getDistanceSquared() > touchSlopSquared -> Gesture.SCROLL
                    else -> null
                }
            }
            found
        } ?: Gesture.LONG_PRESS

        when (gesture) {
            Gesture.TAP -> {
                val cell = cellAt(down.position)
                // The tracker counts nearby taps, and a count of 2 selects and copies the word,
                // skipping focus, links and the keyboard.
                if (tapTracker.tap(down.uptimeMillis, down.position, touchSlopSquared) == 2) {
                    selectionManager.selectWord(cell, screenState)
                    selectionManager.copy(screenState)
                    return@awaitEachGesture
                }
                // A single tap drops any selection before acting.
                selectionManager.clear()
                val line = screenState.line(cell.line)
                // An OSC 8 link on the cell comes first. Otherwise the row's text is searched for
                // a URL whose match covers the tapped column.
                val link = line?.link(cell.column) ?: line?.let { l ->
                    URL.findAll(l.cells.columnText()).firstOrNull { cell.column in it.range }?.value
                }
                if (link != null) {
                    currentOnHyperlinkClickState.value(link)
                } else {
                    focusRequester.requestFocus()
                    // The soft keyboard opens only when it is both enabled and allowed to show.
                    if (currentKeyboardEnabledState.value && currentShouldShowImeState.value) imeInputViewState.value?.showIme()
                    currentOnTerminalTapState.value()
                }
            }
            Gesture.SCROLL -> {
                // A running scroll animation is stopped so it cannot fight the finger.
                activeScrollAnimationJob?.cancel()
                isUserScrollingState.value = true
                // On the alternate screen a drag of half the view is one page; dragging down pages up.
                var pageDrag = 0f
                // Example: an 800 px view gives 400 px pages. A 900 px drag sends -2 and keeps 100
                // px. Truncation toward zero means -500 px sends 1 and keeps -100 px.
                val page = maxOf(screenState.height / 2, baseCharHeight)
                fun drag(dy: Float) {
                    if (terminalEmulator.alternate) {
                        pageDrag += dy
                        val pages = (pageDrag / page).toInt()
                        if (pages != 0) {
                            pageDrag -= pages * page
                            currentOnPageGestureState.value(-pages)
                        }
                    } else {
                        scrollBy(dy)
                    }
                }
                // The move that passed the slop counts too.
                drag(currentEvent.changes.first { it.id == down.id }.position.y - down.position.y)
                // After the slop move, each move adds only its own delta.
                track(down.id.value) { drag(it.position.y - it.previousPosition.y) }
                isUserScrollingState.value = false
            }
            Gesture.LONG_PRESS -> {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                val start = cellAt(down.position)
                selectionManager.anchor = start
                selectionManager.end = start
                filter.record(start, down.uptimeMillis)
                showMagnifierState.value = true
                magnifierFingerPositionState.value = down.position
                magnifierTargetPositionState.value = down.position
                // These are shared with the auto-scroll job, which reads the latest velocity and
                // target on every step.
                var velocity = 0f
                var target = down.position
                var autoScroll: Job? = null
                val up = track(down.id.value) { change ->
                    target = edgeReachPosition(change.position, screenState.width, screenState.height, edge / 2, edge)
                    selectionManager.end = cellAt(target).also { filter.record(it, change.uptimeMillis) }
                    magnifierFingerPositionState.value = change.position
                    magnifierTargetPositionState.value = target
                    // Near the top or bottom edge the view keeps scrolling while the finger rests there.
                    velocity = selectionAutoScrollVelocity(change.position.y, screenState.height, edge)
                    if (velocity == 0f) {
                        // Leaving the edge band stops the scrolling. A job is started only once,
                        // while inside the band.
                        autoScroll?.cancel(); autoScroll = null
                    } else if (autoScroll == null) {
                        autoScroll = scope.launch {
                            while (true) {
                                // The velocity is added about every 16 ms and clamped like
                                // scrollBy. The same target pixel is then mapped again, because
                                // the lines under it have moved.
                                scrollOffset.snapTo((scrollOffset.value + velocity).coerceIn(0f, screenState.maxScroll))
                                selectionManager.end = cellAt(target)
                                delay(16)
                            }
                        }
                    }
                }
                // The scrolling stops before the selection is copied, so the end no longer moves.
                autoScroll?.cancel()
                finishSelection(filter, up.uptimeMillis)
            }
            Gesture.ZOOM -> {
                isZoomingState.value = true
                // Cells stay between 6 dp high and an eighth of the view.
                val minScale = with(density) { 6.dp.toPx() } / baseCharHeight
                // Example: 6 dp at density 2 is 12 px, so with 20 px cells minScale is 0.6. A 1600
                // px view gives maxScale 10. maxOf keeps the range non-empty when the view is
                // short.
                val maxScale = maxOf(minScale, screenState.height / 8 / baseCharHeight)
                while (true) {
                    val event = awaitPointerEvent()
                    if (event.changes.count { it.pressed } < 2) break
                    // Pinch factors multiply into the running scale, and the result is kept after
                    // the fingers lift.
                    zoomScaleState.value = (zoomScaleState.value * event.calculateZoom()).coerceIn(minScale, maxScale)
                    val centroid = event.calculateCentroid()
                    // The origin is a fraction of the view, so a zero size or unspecified centroid
                    // is skipped to avoid dividing by zero.
                    if (screenState.width > 0 && screenState.height > 0 && centroid.isSpecified) {
                        zoomOriginState.value = TransformOrigin(centroid.x / screenState.width, centroid.y / screenState.height)
                    }
                    zoomOffsetState.value += event.calculatePan()
                    event.changes.forEach { it.consume() }
                }
                // Pan only lasts during the pinch and is reset here, while the scale stays.
                isZoomingState.value = false
                zoomOffsetState.value = Offset.Zero
                // The text size follows the new scale, so shaped rows are stale.
                textPaint.clearShaping()
            }
        }
    }
}
