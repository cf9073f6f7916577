package com.obtetra.glimpse.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The folder list in a navigation drawer, with the account switcher. */
@Composable
fun InboxScreen(ui: MailUi, snackbar: SnackbarHostState) {
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val showSwitcher = remember { mutableStateOf(false) }
    LaunchedEffect(ui.current?.email) { if (ui.threads.isEmpty() && !ui.loading) ui.loadFolder() }
    BackHandler(drawer.isOpen) { scope.launch { drawer.close() } }

    val folders = listOf(
        DrawerItem(Folder("INBOX", "Inbox"), GI.inbox, "INBOX"),
        DrawerItem(Folder("STARRED", "Starred"), GI.star),
        DrawerItem(Folder("SENT", "Sent"), GI.send),
        DrawerItem(Folder("DRAFT", "Drafts"), GI.drafts, "DRAFT"),
        DrawerItem(Folder("SPAM", "Spam"), GI.report, "SPAM"),
        DrawerItem(Folder("TRASH", "Trash"), GI.delete),
    ) + ui.userLabels.map { DrawerItem(Folder(it.id, it.name), GI.label, it.id) }

    // Row swipes own the horizontal drag, so the drawer opens from the menu button only.
    ModalNavigationDrawer(drawerState = drawer, gesturesEnabled = drawer.isOpen, drawerContent = {
        ModalDrawerSheet {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
                Text(ui.current?.email ?: "", Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
                // Closes the drawer, then runs the row's action.
                @Composable fun Entry(title: String, icon: ImageVector, sel: Boolean, count: Int, go: () -> Unit) =
                    NavigationDrawerItem(
                        label = { Text(title) },
                        selected = sel,
                        onClick = { scope.launch { drawer.close() }; go() },
                        icon = { Icon(icon, null) },
                        badge = { if (count > 0) Text("$count") },
                    )
                folders.forEach { d ->
                    Entry(d.folder.title, d.icon, d.folder.key == ui.folder.key,
                        d.countKey?.let { ui.counts[it] } ?: 0) { ui.openFolder(d.folder) }
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Entry("Tracked", GI.visibility, false, 0) { ui.push(Screen.Tracked) }
                Entry("Settings", GI.settings, false, 0) { ui.push(Screen.Settings) }
            }
        }
    }) { ScaffoldContent(ui, scope, drawer, showSwitcher, snackbar)() }

    if (showSwitcher.value) AccountSwitcher(ui) { showSwitcher.value = false }
}

/** Lists the accounts: tap one to switch, the cross removes it, and the last row adds one. */
@Composable
private fun AccountSwitcher(ui: MailUi, close: () -> Unit) {
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Close") } },
        title = { Text("Accounts") },
        text = {
            Column {
                ui.accounts.forEach { a ->
                    Row(
                        Modifier.fillMaxWidth().clickable { close(); ui.switchTo(a.email) }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(a.display, a.email, 36.dp, a.photoUrl)
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(a.display)
                            Text(a.email, style = MaterialTheme.typography.bodySmall)
                        }
                        IconButton(onClick = { ui.removeAccount(a.email) }) { Icon(GI.close, "Remove ${a.email}") }
                    }
                }
                Row(
                    Modifier.fillMaxWidth().clickable { close(); ui.requestAddAccount() }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(GI.personAdd, null, Modifier.padding(horizontal = 6.dp))
                    Text("Add account", Modifier.padding(start = 18.dp))
                }
            }
        },
    )
}

/** The inbox top bar; while threads are selected it shows the count and the bulk actions. */
@Composable
internal fun TopBarContent(ui: MailUi, scope: CoroutineScope, drawer: DrawerState, showSwitcher: MutableState<Boolean>) {
    val sel = ui.selected
    if (sel.isNotEmpty()) TopAppBar(
        title = { Text("${sel.size}") },
        navigationIcon = {
            IconButton(onClick = { sel.toList().forEach(ui::toggleSelect) }) { Icon(GI.close, "Clear selection") }
        },
        actions = {
            val anyUnread = ui.threads.any { it.unread && it.id in sel }
            IconButton(onClick = { ui.bulk("archive") }) { Icon(GI.archive, "Archive") }
            IconButton(onClick = { ui.bulk("trash") }) { Icon(GI.delete, "Delete") }
            IconButton(onClick = { ui.bulk(if (anyUnread) "read" else "unread") }) { MarkReadIconContent(anyUnread)() }
            IconButton(onClick = { ui.bulk("star") }) { Icon(GI.star, "Star") }
            IconButton(onClick = { ui.bulk("spam") }) { Icon(GI.report, "Report spam") }
        },
    ) else TopAppBar(
        title = { Text(ui.folder.title) },
        navigationIcon = { IconButton(onClick = { scope.launch { drawer.open() } }) { Icon(GI.menu, "Open menu") } },
        actions = {
            IconButton(onClick = { ui.push(Screen.Search) }) { Icon(GI.search, "Search") }
            IconButton(onClick = { showSwitcher.value = true },
                Modifier.semantics { contentDescription = "Switch account" }) { AccountAvatarContent(ui.current)() }
        },
    )
}

@Composable
internal fun SnackbarContent(snackbar: SnackbarHostState) = SnackbarHost(snackbar)

/** "Compose" button, shrunk to its icon once the list scrolls. */
@Composable
internal fun FabContent(ui: MailUi, atTop: Boolean) {
    ExtendedFloatingActionButton(
        text = { Text("Compose") },
        icon = { Icon(GI.edit, "Compose") },
        onClick = { ui.compose() },
        expanded = atTop,
    )
}

/** List header naming the folder. */
@Composable
internal fun LazyItemScope.FilterHeader(ui: MailUi) = FolderTitleItem(ui)
