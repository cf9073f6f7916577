/*
 * Lays out the To field beside a button that flips the draft's showCc flag; CcIconContent draws
 * that button's arrow from the same draft.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.obtetra.glimpse.data.Draft

internal class ToFieldRow(
    private val draft: Draft,
    private val ui: MailUi
) {
    @Composable
    fun RowScope.Content() {
        val onToChange = remember(ui) {
            { value: String -> ui.updateDraft { it.copy(to = value) } }
        }
        // weight(1f) gives the field the row width the IconButton leaves.
        BareField(
            value = draft.to,
            onValueChange = onToChange,
            modifier = Modifier.weight(1f),
            keyboardType = KeyboardType.Email,
        )
        // Negates it.showCc, the draft that updateDraft supplies, not the captured draft, which
        // remember(ui) may keep from an earlier composition.
        val onCcToggle = remember(ui) {
            { ui.updateDraft { it.copy(showCc = !it.showCc) } }
        }
        IconButton(
            onClick = onCcToggle,
            content = { CcIconContent(draft).Content() }
        )
    }
}
