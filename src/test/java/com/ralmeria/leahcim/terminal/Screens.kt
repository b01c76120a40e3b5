/*
 * Test helpers that work the stand-in Compose host the way a user would: let the main looper and
 * the scene settle, find nodes by their text, press them, type into fields, and save the screen.
 */
@file:OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)

package com.ralmeria.leahcim.terminal

import android.app.AppOpsManager
import android.app.Activity
import android.os.Looper
import androidx.activity.compose.composeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.scene.ComposeScenePointer
import org.robolectric.Robolectric
import org.talrelix.terminal.TerminalEmulatorImpl
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Shared storage as the phone has it, and all-files access granted or not. */
fun device(allFilesAccess: Boolean) {
    File("/storage/emulated/0").mkdirs()
    ShadowEnvironment.addExternalDir("/storage/emulated/0")
    val app = RuntimeEnvironment.getApplication()
    app.getSystemService(AppOpsManager::class.java).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
        if (allFilesAccess) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
    )
}

/** Runs the looper and renders until [until] holds or about [millis] pass; true when it held. */
fun Activity.settle(millis: Long = 300, until: () -> Boolean = { false }): Boolean {
    // Counted in steps: the app's clock may be Robolectric's, which stands still.
    repeat((millis / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        composeScene!!.render()
        if (until()) return true
        Thread.sleep(10)
    }
    return false
}

fun Activity.nodes(): List<SemanticsNode> = composeScene!!.semanticsOwners.flatMap { owner ->
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
    walk(owner.unmergedRootSemanticsNode)
}

fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

/** True when a text on screen holds [text]. */
fun Activity.shows(text: String) = nodes().flatMap { it.texts() }.any { text in it }

/** Presses the [index]th clickable node whose subtree shows [text]. */
fun Activity.click(text: String, index: Int = 0) {
    val node = nodes().filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.subtreeTexts().any { it == text } }[index]
    node.config[SemanticsActions.OnClick].action!!.invoke()
    settle(100)
}

/** Types [value] into the field labelled [label]. */
fun Activity.input(label: String, value: String) {
    val node = nodes().first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && label in n.subtreeTexts() }
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    settle(50)
}

private fun SemanticsNode.subtreeTexts(): List<String> = texts() + children.flatMap { it.subtreeTexts() }

/** Saves the current screen as a PNG and returns the file. */
fun Activity.savePng(name: String): File {
    val image = composeScene!!.render()
    val file = File("target/$name.png").absoluteFile
    file.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    return file
}

/** Saves [hosts] as the editor would, then starts the app. */
fun startWith(vararg hosts: Host): Activity {
    val app = RuntimeEnvironment.getApplication()
    device(allFilesAccess = false)
    HostStore(app).save(hosts.toList())
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.settle(300) }
}

fun hostAt(port: Int, password: String = "pw", startup: String = ""): Host {
    Vault.init(RuntimeEnvironment.getApplication())
    return Host(name = "box", address = "localhost", port = port, user = "me", passwordSealed = Vault.seal(password), startupCommand = startup)
}

/** Scrollback and screen rows of the session's terminal. */
fun SshSession.text(): String = (emulator as TerminalEmulatorImpl).let { e ->
    (e.scrollback.map { it.cells.text() } + (0 until e.rows).map { e.screenLine(it).cells.text() }).joinToString("\n")
}

private var touchClock = 1000L

/** One touch event with a finger at each of [points]; Release lifts them all. */
fun Activity.touch(type: PointerEventType, points: List<Offset>, afterMillis: Long = 16) {
    touchClock += afterMillis
    val pointers = points.mapIndexed { i, p -> ComposeScenePointer(PointerId(i.toLong()), p, type != PointerEventType.Release, PointerType.Touch) }
    composeScene!!.sendPointerEvent(type, pointers, timeMillis = touchClock)
    settle(20)
}

fun Activity.tap(at: Offset, afterMillis: Long = 16) {
    touch(PointerEventType.Press, listOf(at), afterMillis)
    touch(PointerEventType.Release, listOf(at))
}

/** One finger pressed at [from], moved by [by] and lifted there. */
fun Activity.drag(from: Offset, by: Offset, afterMillis: Long = 16) {
    touch(PointerEventType.Press, listOf(from), afterMillis)
    touch(PointerEventType.Move, listOf(from + by))
    touch(PointerEventType.Release, listOf(from + by))
}
