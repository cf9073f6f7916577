package com.obtetra.glimpse.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obtetra.glimpse.data.Draft
import com.obtetra.glimpse.data.Person
import com.obtetra.glimpse.data.SendAs

internal class SendAsMenuContent(
    private val ui: MailUi,
    private val fromMenu: MutableState<Boolean>,
    private val draft: Draft,
) {
    @Composable
    fun ColumnScope.Content() {
        // One menu item per sendAs entry; an empty list leaves the menu with no items.
        ui.sendAs.forEach { item ->
            // Closes the menu and puts the chosen address into the draft.
            val onClick = remember(ui, item) {
                {
                    fromMenu.value = false
                    // copy replaces only the sender address and keeps every other draft field.
                    ui.updateDraft { it.copy(from = item.email) }
                }
            }
            DropdownMenuItem(text = SendAsItemText(item), onClick = onClick, trailingIcon = SendAsItemTrailing(item, draft))
        }
    }
}

/** "Name <email>", or the bare address when the alias has no display name. */
internal fun SendAsItemText(item: SendAs): @Composable () -> Unit =
    { Text(Person(item.displayName, item.email).toString()) }

/** A check mark on the address the draft is sent from. */
internal fun SendAsItemTrailing(item: SendAs, draft: Draft): (@Composable () -> Unit)? =
    if (draft.from == item.email) { { Icon(GI.check, "Selected") } } else null
