/*
 * The app's screens: LockedScreen until the device lock opens, then App, which switches between
 * the host list, the host editor and a session's terminal by Screen. A server key seen for the
 * first time shows over any screen until the user trusts or rejects it.
 */
package com.ralmeria.leahcim.terminal

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.talrelix.terminal.Terminal
import org.talrelix.terminal.TerminalEmulatorImpl

@Composable
fun LockedScreen(onUnlock: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Your saved SSH logins are locked", style = MaterialTheme.typography.titleMedium)
        Button(onClick = onUnlock, modifier = Modifier.padding(top = 16.dp)) { Text("Unlock") }
    }
}

@Composable
fun App() {
    var screen by remember { mutableStateOf<Screen>(Screen.List) }
    Box(Modifier.fillMaxSize()) {
        when (val s = screen) {
            Screen.List -> HostList(
                onOpen = { screen = Screen.Term(Sessions.open(it).id) },
                onEdit = { screen = Screen.Edit(it) },
                onShow = { screen = Screen.Term(it) },
            )
            is Screen.Edit -> HostEditor(s.host, onDone = { screen = Screen.List })
            is Screen.Term -> SessionScreen(s.id, onBack = { screen = Screen.List })
        }
        Sessions.trustRequests.firstOrNull()?.let { TrustPrompt(it) }
    }
}

@Composable
private fun HostList(onOpen: (Host) -> Unit, onEdit: (Host?) -> Unit, onShow: (String) -> Unit) {
    var hosts by remember { mutableStateOf(Sessions.store.load()) }
    Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Hosts", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            Button(onClick = { onEdit(null) }) { Text("Add") }
        }
        for (host in hosts) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(host.name.ifBlank { host.address })
                    Text("${host.user}@${host.address}:${host.port}", style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = { onOpen(host) }) { Text("Connect") }
                TextButton(onClick = { onEdit(host) }) { Text("Edit") }
                TextButton(onClick = {
                    Sessions.store.delete(host.id)
                    hosts = Sessions.store.load()
                }) { Text("Delete") }
            }
        }
        if (Sessions.open.isNotEmpty()) {
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text("Open sessions", style = MaterialTheme.typography.titleMedium)
            for (session in Sessions.open) {
                val status by session.status.collectAsState()
                TextButton(onClick = { onShow(session.id) }) { Text("${session.title} — $status") }
            }
        }
    }
}

/** Keeps a secret's sealed form when the user left its text unchanged. */
private fun reseal(sealed: String, plain: String) = if (Vault.open(sealed) == plain) sealed else Vault.seal(plain)

@Composable
private fun HostEditor(host: Host?, onDone: () -> Unit) {
    val base = host ?: Host()
    var name by remember { mutableStateOf(base.name) }
    var address by remember { mutableStateOf(base.address) }
    var port by remember { mutableStateOf(base.port.toString()) }
    var user by remember { mutableStateOf(base.user) }
    var password by remember { mutableStateOf(Vault.open(base.passwordSealed)) }
    var useKey by remember { mutableStateOf(base.useKey) }
    var key by remember { mutableStateOf(Vault.open(base.keySealed)) }
    var passphrase by remember { mutableStateOf(Vault.open(base.passphraseSealed)) }
    var startup by remember { mutableStateOf(base.startupCommand) }
    var autoConnect by remember { mutableStateOf(base.autoConnect) }
    var autoReconnect by remember { mutableStateOf(base.autoReconnect) }
    val secret = PasswordVisualTransformation()
    Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState())) {
        Text(if (host == null) "Add host" else "Edit host", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(name, { name = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(address, { address = it }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(port, { port = it }, label = { Text("Port") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(user, { user = it }, label = { Text("User") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(password, { password = it }, label = { Text("Password") }, visualTransformation = secret, modifier = Modifier.fillMaxWidth())
        Toggle("Use key", useKey) { useKey = it }
        OutlinedTextField(key, { key = it }, label = { Text("Private key") }, minLines = 2, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(passphrase, { passphrase = it }, label = { Text("Passphrase") }, visualTransformation = secret, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(startup, { startup = it }, label = { Text("Startup command") }, modifier = Modifier.fillMaxWidth())
        Toggle("Auto-connect", autoConnect) { autoConnect = it }
        Toggle("Auto-reconnect", autoReconnect) { autoReconnect = it }
        Row {
            Button(onClick = {
                Sessions.store.upsert(
                    base.copy(
                        name = name, address = address, port = port.toIntOrNull() ?: 22, user = user, useKey = useKey,
                        passwordSealed = reseal(base.passwordSealed, password),
                        keySealed = reseal(base.keySealed, key),
                        passphraseSealed = reseal(base.passphraseSealed, passphrase),
                        startupCommand = startup, autoConnect = autoConnect, autoReconnect = autoReconnect,
                    )
                )
                onDone()
            }) { Text("Save") }
            TextButton(onClick = onDone) { Text("Cancel") }
        }
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label)
    }
}

@Composable
private fun SessionScreen(id: String, onBack: () -> Unit) {
    // Held after it ends, so its last status and "Forget saved key" stay on screen.
    val session = remember(id) { Sessions.find(id) }
    if (session == null) {
        LaunchedEffect(id) { onBack() }
        return
    }
    val context = LocalContext.current
    val status by session.status.collectAsState()
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Hosts") }
            Text(session.title, modifier = Modifier.weight(1f))
            TextButton(onClick = { session.forgetHostKey() }) { Text("Forget saved key") }
            TextButton(onClick = { Sessions.close(id); onBack() }) { Text("Close") }
        }
        Text(status, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 8.dp))
        Terminal(
            session.emulator,
            Modifier.fillMaxSize(),
            // A link that no app opens, or a file:// link that Android refuses to hand out, does nothing.
            onHyperlinkClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } },
            // A swipe of n pages on the alternate screen, where there is no scrollback to show.
            onPageGesture = { pages ->
                repeat(kotlin.math.abs(pages)) { (session.emulator as TerminalEmulatorImpl).key(if (pages < 0) Key.PageUp else Key.PageDown) }
            },
        )
    }
}

@Composable
private fun TrustPrompt(request: TrustRequest) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Card {
            Column(Modifier.padding(16.dp)) {
                Text("Trust this server?", style = MaterialTheme.typography.titleMedium)
                Text(request.hostSpec)
                Text("${request.keyType} ${request.fingerprint}", style = MaterialTheme.typography.bodySmall)
                Row {
                    Button(onClick = { Sessions.answer(request, true) }) { Text("Trust") }
                    TextButton(onClick = { Sessions.answer(request, false) }) { Text("Reject") }
                }
            }
        }
    }
}
