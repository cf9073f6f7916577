/*
 * Shows the draft's Bcc text in an email-keyboard field and passes each edit to ui.updateDraft,
 * which copies the current draft with only bcc replaced.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.obtetra.glimpse.data.Draft

internal class BccFieldRow(
    private val draft: Draft,
    private val ui: MailUi,
) {
    @Composable
    fun RowScope.Content() {
        // Keyed on ui alone, because the lambda reads no captured draft and needs nothing but ui.
        val onBccChange = remember(ui) {
            { value: String -> ui.updateDraft { it.copy(bcc = value) } }
        }
        BareField(
            value = draft.bcc,
            onValueChange = onBccChange,
            modifier = Modifier.weight(1f),
            keyboardType = KeyboardType.Email
        )
    }
}
