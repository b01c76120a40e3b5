/*
 * Runs the terminal's pointer input. When Compose invokes this handler for a pointer-input
 * modifier, it computes the squared touch slop from the view configuration. It then passes that,
 * along with every dependency and state holder given at construction, to handleTapAndDrag inside a
 * coroutine scope. The class keeps nothing between invocations. Shared gesture state lives in the
 * Compose State and MutableState holders it forwards, such as the magnifier, zoom, scrolling,
 * drag-handle and IME ones, so writes made during gesture handling are visible to any other holder
 * of the same objects.
 */
package org.talrelix.terminal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.coroutineScope

/**
 * The fields are forwarded unchanged to handleTapAndDrag. State and MutableState are passed as
 * holders rather than their current values, so code that reads them later sees writes made after
 * this object was built.
 */
internal class TerminalTouchHandler(
    private val viewConfiguration: ViewConfiguration,
    private val density: Density,
    private val tapTracker: TerminalWithAccessibilityTapTracker,
    private val baseCharWidth: Float,
    private val screenState: TerminalScreenState,
    private val baseCharHeight: Float,
    private val selectionManager: SelectionManager,
    private val textPaint: TerminalTextPaint,
    private val haptic: HapticFeedback,
    private val scrollOffset: Animatable<Float, AnimationVector1D>,
    private val terminalEmulator: TerminalEmulatorImpl,
    private val focusRequester: FocusRequester,
    private val showMagnifierState: MutableState<Boolean>,
    private val magnifierFingerPositionState: MutableState<Offset>,
    private val magnifierTargetPositionState: MutableState<Offset>,
    private val isDraggingHandleState: MutableState<Boolean>,
    private val currentOnPageGestureState: State<(Int) -> Unit>,
    private val isUserScrollingState: MutableState<Boolean>,
    private val isZoomingState: MutableState<Boolean>,
    private val zoomOriginState: MutableState<TransformOrigin>,
    private val zoomScaleState: MutableState<Float>,
    private val zoomOffsetState: MutableState<Offset>,
    private val currentOnHyperlinkClickState: State<(String) -> Unit>,
    private val currentKeyboardEnabledState: State<Boolean>,
    private val currentShouldShowImeState: State<Boolean>,
    private val imeInputViewState: MutableState<ImeInputView?>,
    private val currentOnTerminalTapState: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val touchSlop = viewConfiguration.touchSlop
        // Squaring the slop lets it be compared with a squared distance without a square root; a
        // slop of 8 px becomes 64.
        val touchSlopSquared = touchSlop * touchSlop

        // coroutineScope returns only once every coroutine started inside it has finished. A
        // failure in one cancels the others, so invoke suspends for as long as the gesture
        // handling runs.
        coroutineScope {
            handleTapAndDrag(
                pointerInputScope = this@invoke,
                density = this@TerminalTouchHandler.density,
                activeScrollAnimationJob = null,
                tapTracker = tapTracker,
                viewConfiguration = viewConfiguration,
                touchSlopSquared = touchSlopSquared,
                baseCharWidth = baseCharWidth,
                screenState = screenState,
                baseCharHeight = baseCharHeight,
                selectionManager = selectionManager,
                textPaint = textPaint,
                haptic = haptic,
                scrollOffset = scrollOffset,
                terminalEmulator = terminalEmulator,
                focusRequester = focusRequester,
                showMagnifierState = showMagnifierState,
                magnifierFingerPositionState = magnifierFingerPositionState,
                magnifierTargetPositionState = magnifierTargetPositionState,
                isDraggingHandleState = isDraggingHandleState,
                currentOnPageGestureState = currentOnPageGestureState,
                isUserScrollingState = isUserScrollingState,
                isZoomingState = isZoomingState,
                zoomOriginState = zoomOriginState,
                zoomScaleState = zoomScaleState,
                zoomOffsetState = zoomOffsetState,
                currentOnHyperlinkClickState = currentOnHyperlinkClickState,
                currentKeyboardEnabledState = currentKeyboardEnabledState,
                currentShouldShowImeState = currentShouldShowImeState,
                imeInputViewState = imeInputViewState,
                currentOnTerminalTapState = currentOnTerminalTapState,
            )
        }
    }
}
