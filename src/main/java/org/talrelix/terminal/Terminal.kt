/*
 * The terminal view. It measures a cell with TerminalTextPaint at the zoomed text size, fits rows
 * and columns to its space and resizes the emulator, and redraws whenever the emulator's version,
 * the scroll position, the selection or the magnifier change: rows, images, cursor, selection with
 * its handles and magnifier are drawn with android.graphics onto a Bitmap that Compose shows.
 * Hardware keys come through Compose key events, the soft keyboard through ImeInputView, and touch
 * through TerminalTouchHandler.
 */
package org.talrelix.terminal

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.launch

/**
 * Turns a TerminalEmulatorImpl into a Compose node that can be drawn and touched. Each
 * recomposition measures the cell at the current textScale, derives rows and columns from the last
 * measured size and, when they change, schedules a resize. Reading emulator.version together with
 * the scroll, selection and magnifier states keys a remembered render call, so a change to any of
 * them produces a new bitmap for drawBehind. The touch, zoom, scroll, selection and magnifier
 * states live here and are shared with TerminalTouchHandler; it writes them, and that drives the
 * next render.
 */
@Composable
fun Terminal(
    terminalEmulator: TerminalEmulator,
    modifier: Modifier = Modifier,
    keyboardEnabled: Boolean = true,
    shouldShowIme: Boolean = true,
    onTerminalTap: () -> Unit = {},
    onHyperlinkClick: (String) -> Unit = {},
    onPageGesture: (Int) -> Unit = {},
) {
    // Only TerminalEmulatorImpl is accepted; any other TerminalEmulator fails this cast with a
    // ClassCastException.
    val emulator = terminalEmulator as TerminalEmulatorImpl
    val context = LocalContext.current
    val density = LocalDensity.current
    val viewConfiguration = LocalViewConfiguration.current
    val scope = rememberCoroutineScope()
    val textPaint = remember { TerminalTextPaint() }
    // Keyed on the emulator, so a new emulator gets fresh screen state and scroll offset. The
    // paint, selection and tap tracker carry over.
    val screenState = remember(emulator) { TerminalScreenState(emulator) }
    val selectionManager = remember { SelectionManager(context.getSystemService(ClipboardManager::class.java)) }
    // The double-tap timeout is captured once, at first composition.
    val tapTracker = remember { TerminalWithAccessibilityTapTracker(viewConfiguration.doubleTapTimeoutMillis) }
    val focusRequester = remember { FocusRequester() }
    val scrollOffset = remember(emulator) { Animatable(0f) }
    val showMagnifier = remember { mutableStateOf(false) }
    val magnifierFinger = remember { mutableStateOf(Offset.Zero) }
    val magnifierTarget = remember { mutableStateOf(Offset.Zero) }
    val isDraggingHandle = remember { mutableStateOf(false) }
    val isUserScrolling = remember { mutableStateOf(false) }
    val isZooming = remember { mutableStateOf(false) }
    val zoomOrigin = remember { mutableStateOf(TransformOrigin.Center) }
    val zoomScale = remember { mutableStateOf(1f) }
    val zoomOffset = remember { mutableStateOf(Offset.Zero) }
    // The text follows the zoom once a pinch ends; during it the drawn image is scaled instead.
    var textScale by remember { mutableFloatStateOf(1f) }
    // This also runs on first composition, when isZooming is false, and copies the initial
    // zoomScale of 1. After a pinch, the new textScale changes the cell size and so may change
    // rows and columns.
    LaunchedEffect(isZooming.value) { if (!isZooming.value) textScale = zoomScale.value }
    val imeInputView = remember(emulator) { mutableStateOf<ImeInputView?>(null) }
    // Counts scheduled resizes; a posted resize runs only if no later one has bumped it.
    val resizeGeneration = remember { AtomicLong() }
    var size by remember { mutableStateOf(IntSize.Zero) }

    // Each of these objects serves as the DisposableEffect result and is disposed when its key
    // changes or Terminal leaves composition.
    DisposableEffect(textPaint) { TextPaintClearDisposer(textPaint) }
    // Keyed on the current ImeInputView, so a replacement view disposes the effect built for the
    // previous one.
    DisposableEffect(imeInputView.value) { ImeHideDisposer(imeInputView.value) }
    DisposableEffect(resizeGeneration) { ResizeGenerationDisposer(resizeGeneration) }
    DisposableEffect(emulator) { ImageStoreViewportDisposer(emulator) }

    // Cell size at zoom 1 and at the current zoom; 14 sp text.
    val baseTextSize = with(density) { 14.sp.toPx() }
    // The text size is set to zoom 1 first, so the base cell size the touch handler uses is
    // measured unscaled.
    textPaint.textSize = baseTextSize
    val baseCharWidth = textPaint.cellWidth
    val baseCharHeight = textPaint.fontSpacing
    if (textPaint.textSize != baseTextSize * textScale) textPaint.clearShaping()
    textPaint.textSize = baseTextSize * textScale
    screenState.cellWidth = textPaint.cellWidth
    screenState.cellHeight = textPaint.fontSpacing
    // Ascent is negative in Paint.FontMetrics, so the baseline is a positive distance from the
    // row's top.
    screenState.baseline = -textPaint.fontMetrics.ascent
    // The emulator counts image placements in cells of this pixel size.
    emulator.cellWidthPx = screenState.cellWidth
    emulator.cellHeightPx = screenState.cellHeight

    // A new size is applied on the next looper turn unless a newer one, or the view leaving, comes first.
    val rows = (size.height / screenState.cellHeight).toInt()
    val columns = (size.width / screenState.cellWidth).toInt()
    LaunchedEffect(rows, columns) {
        // Before onSizeChanged runs, the size is zero, so rows is 0 and nothing is scheduled.
        if (rows < 1 || columns < 2) return@LaunchedEffect
        val generation = resizeGeneration.incrementAndGet()
        // If sizes A and then B arrive before the looper turns, A's runnable sees generation 2
        // rather than 1 and does nothing.
        Handler(Looper.getMainLooper()).post { if (resizeGeneration.get() == generation) emulator.resize(rows, columns) }
    }

    // The touch handler holds these State wrappers, so it reads the latest callbacks and flags
    // passed to Terminal.
    val onPage = rememberUpdatedState(onPageGesture)
    val onLink = rememberUpdatedState(onHyperlinkClick)
    val onTap = rememberUpdatedState(onTerminalTap)
    val keyboard = rememberUpdatedState(keyboardEnabled)
    val showIme = rememberUpdatedState(shouldShowIme)
    val haptic = LocalHapticFeedback.current
    // Reads screenState.maxScroll afresh on each access, so ScrollToTop sees the current limit
    // rather than a copy.
    val maxScrollState = remember(screenState) { object : State<Float> { override val value get() = screenState.maxScroll } }

    // Reading version subscribes this composable; the emulator bumps it after every output batch
    // and resize, which re-keys the image below.
    val version = emulator.version
    // Any change to a key renders a whole new bitmap. magnifierFinger is not a key, so a finger
    // move alone redraws only when the target or visibility also changes.
    val image = remember(
        version, size, scrollOffset.value, textScale, selectionManager.anchor, selectionManager.end,
        showMagnifier.value, magnifierTarget.value,
    ) {
        // An unmeasured view yields null, and drawBehind then draws nothing.
        if (size.width <= 0 || size.height <= 0) null else render(
            screenState, textPaint, scrollOffset.value, selectionManager, size,
            magnifierFinger.value.takeIf { showMagnifier.value }, magnifierTarget.value, with(density) { 120.dp.toPx() },
        ).asImageBitmap()
    }

    Box(
        modifier
            .onSizeChanged { size = it; screenState.width = it.width.toFloat(); screenState.height = it.height.toFloat() }
            .graphicsLayer {
                if (isZooming.value) {
                    // The bitmap is already drawn at textScale, so the layer applies only the
                    // remaining factor. With textScale 1.5 and zoomScale 2, it scales by about
                    // 1.33.
                    scaleX = zoomScale.value / textScale; scaleY = scaleX
                    transformOrigin = zoomOrigin.value
                    translationX = zoomOffset.value.x; translationY = zoomOffset.value.y
                }
            }
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || !keyboardEnabled) return@onKeyEvent false
                // Alt with a printable key sends ESC before it, as emulator.key does for the keys it encodes.
                val alt = if (event.isAltPressed) "\u001b" else ""
                // key() handles special keys and Ctrl+letter. Any other key with a printable code
                // point is sent as text, ESC-prefixed under Alt, and a code point of 0 returns
                // false. Key-ups, and all keys while the keyboard is disabled, are left to other
                // handlers.
                emulator.key(event.key, event.isCtrlPressed, event.isAltPressed) ||
                    event.utf16CodePoint.takeIf { it > 0 }?.let { emulator.send(alt + String(Character.toChars(it))); true } ?: false
            }
            .pointerInput(
                emulator,
                TerminalTouchHandler(
                    viewConfiguration, density, tapTracker, baseCharWidth, screenState, baseCharHeight,
                    selectionManager, textPaint, haptic, scrollOffset, emulator, focusRequester, showMagnifier,
                    magnifierFinger, magnifierTarget, isDraggingHandle, onPage, isUserScrolling, isZooming,
                    zoomOrigin, zoomScale, zoomOffset, onLink, keyboard, showIme, imeInputView, onTap,
                ),
            )
            .semantics {
                // Calls the onTerminalTap parameter from this composition directly, not the onTap
                // wrapper.
                onClick { onTerminalTap(); true }
                customActions = listOf(
                    CustomAccessibilityAction("Scroll to top") {
                        // Runs in the composition's scope, so the animation is cancelled if
                        // Terminal leaves.
                        scope.launch { ScrollToTop(scrollOffset, maxScrollState).scrollToTop() }
                        true
                    },
                )
            }
            .drawBehind { image?.let { drawImage(it) } },
    ) {
        // The soft keyboard's view lives in the window beside the drawing.
        AndroidView({ ImeInputView(it, emulator).also { view -> imeInputView.value = view } }, Modifier.size(1.dp))
    }
}

/** Draws the visible rows, images, cursor, selection and magnifier into a new bitmap. */
private fun render(
    state: TerminalScreenState,
    paint: TerminalTextPaint,
    scroll: Float,
    selection: SelectionManager,
    size: IntSize,
    magnifierFinger: Offset?,
    magnifierTarget: Offset,
    loupe: Float,
): Bitmap {
    val emulator = state.emulator
    val cw = state.cellWidth
    val ch = state.cellHeight
    val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Cells whose background equals this default are skipped below, so the fill has to come first.
    canvas.drawColor(emulator.defaultBackground.toArgb())
    val fill = Paint()
    val top = state.topLine(scroll)
    for (row in 0 until emulator.rows) {
        val index = top + row
        // A missing line is skipped and keeps the default background.
        val cells = state.line(index)?.cells ?: continue
        val y = row * ch
        for (col in 0 until cells.size) {
            // Width 0 marks the trailing half of a wide character; its lead cell's rectangle spans
            // both columns.
            if (cells.width(col) == 0) continue
            // Bit 32 is the reverse flag that SGR 7 sets; selection colour takes precedence over
            // it.
            val reverse = cells.flags(col) and 32 != 0
            val background = when {
                selection.contains(TerminalCell(index, col)) -> SELECTION
                reverse -> cells.foreground(col)
                else -> cells.background(col)
            }
            if (background == emulator.defaultBackground) continue
            fill.color = background.toArgb()
            canvas.drawRect(col * cw, y, (col + cells.width(col)) * cw, y + ch, fill)
        }
        // Rows in scripts that join or reorder are drawn as shaped runs, each at its cells.
        if (cells.needsShaping()) {
            // If shaping throws, the row falls back to cell-by-cell drawing below.
            val shaped = runCatching { paint.shaping(cells) }.getOrNull()
            if (shaped != null) { shaped.draw(canvas, 0f, y + state.baseline, cw, paint, cells); continue }
        }
        for (col in 0 until cells.size) {
            if (cells.width(col) == 0 || cells.blank(col)) continue
            val flags = cells.flags(col)
            paint.color = (if (flags and 32 != 0) cells.background(col) else cells.foreground(col)).toArgb()
            // Flag bits as the emulator's sgr sets them: 1 bold, 8 italic (drawn as skew), bits 1
            // and 2 underline with either value drawing a single line, and 128 strike-through.
            paint.isFakeBoldText = flags and 1 != 0
            paint.textSkewX = if (flags and 8 != 0) -0.25f else 0f
            paint.isUnderlineText = (flags ushr 1) and 3 != 0
            paint.isStrikeThruText = flags and 128 != 0
            // Each glyph is fitted to the width of its cells.
            cells.draw(canvas, col, col * cw, y + state.baseline, paint, cw * cells.width(col))
        }
    }
    // textPaint is kept across renders, so the last cell's style is cleared here.
    paint.isFakeBoldText = false; paint.textSkewX = 0f; paint.isUnderlineText = false; paint.isStrikeThruText = false

    // Images: the store learns which placements are visible and draws each at its cells.
    val topAbsolute = emulator.scrolledLines - (emulator.scrollback.size - top)
    val slices = emulator.imageStore.slices(topAbsolute, emulator.rows)
    emulator.imageStore.updateViewport(ImageViewport(top, slices, cw, ch, System.currentTimeMillis()))
    for (slice in slices) {
        // A placement that yields no bitmap is skipped; the local top here shadows the line index.
        val image = emulator.imageStore.bitmap(slice, (slice.columns * cw).toInt(), (slice.rows * ch).toInt()) ?: continue
        val left = slice.column * cw
        val top = slice.row * ch
        canvas.drawBitmap(image, null, RectF(left, top, left + slice.columns * cw, top + slice.rows * ch), fill)
    }

    // The same index space as topLine, where screen row r is line scrollback.size + r.
    val cursorRow = emulator.scrollback.size + emulator.cursorRow - top
    if (emulator.cursorVisible && cursorRow in 0 until emulator.rows) {
        fill.color = CURSOR
        // Drawn after the text and images, so it lies over them.
        canvas.drawRect(emulator.cursorCol * cw, cursorRow * ch, (emulator.cursorCol + 1) * cw, (cursorRow + 1) * ch, fill)
    }

    // The selection's handles, where the touch code hit-tests them: below its first cell's left
    // edge and its last cell's right edge.
    selection.range()?.let { (from, to) ->
        fill.color = SELECTION.toArgb()
        val start = state.positionOf(from, scroll)
        val end = state.positionOf(to, scroll)
        // Each handle is centred on the cell's bottom edge; 40 px cells give a 20 px radius.
        canvas.drawCircle(start.x, start.y + ch, ch / 2, fill)
        canvas.drawCircle(end.x + cw, end.y + ch, ch / 2, fill)
    }

    // The magnifier shows the area around the selection target, 1.5x, above the finger.
    if (magnifierFinger != null) {
        val scale = 1.5f
        // The loupe reads from an unmagnified copy because it draws into the same bitmap.
        val source = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        val from = magnifierSourceTopLeft(magnifierTarget, loupe, scale)
        // The loupe is centred on the finger, with its bottom edge half a loupe above it, and
        // clamped to the view. A finger at x 50 with a 360 px loupe gives left 0. maxOf keeps the
        // bound at 0 when the view is smaller than the loupe.
        val left = (magnifierFinger.x - loupe / 2).coerceIn(0f, maxOf(0f, size.width - loupe))
        val topPx = (magnifierFinger.y - loupe * 1.5f).coerceIn(0f, maxOf(0f, size.height - loupe))
        canvas.save()
        canvas.clipRect(left, topPx, left + loupe, topPx + loupe)
        // Areas past the source's edges show the default background.
        canvas.drawColor(emulator.defaultBackground.toArgb())
        canvas.translate(left, topPx)
        canvas.scale(scale, scale)
        // Under a 1.5 scale, the loupe shows a source square a third smaller than itself, starting
        // at from.
        canvas.drawBitmap(source, -from.x, -from.y, null)
        canvas.restore()
        // The target cell's outline, in loupe coordinates and offset to the loupe's position.
        val cell = magnifiedCellBounds(magnifierTarget, cw, ch, from, scale)
        fill.color = CURSOR
        fill.style = Paint.Style.STROKE
        canvas.drawRect(RectF(left + cell.left, topPx + cell.top, left + cell.right, topPx + cell.bottom), fill)
        // The copy is recycled once the loupe has been drawn.
        source.recycle()
    }
    return bitmap
}

/**
 * The selection colour is compared with cell colours as a Compose Color, while CURSOR is set on
 * Paint as an ARGB int.
 */
private val SELECTION = Color(0xFF3A5A8C)
private const val CURSOR = 0xB0E6EDF3.toInt()
