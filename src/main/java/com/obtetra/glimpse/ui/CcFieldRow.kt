/*
 * Works like the Bcc row but for cc: the field shows draft.cc, and each edit reaches
 * ui.updateDraft as a copy of the current draft with cc replaced.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.obtetra.glimpse.data.Draft

internal class CcFieldRow(
    private val draft: Draft,
    private val ui: MailUi,
) {
    @Composable
    fun RowScope.Content() {
        // Remembered per ui, so recompositions reuse one lambda.
        val onCcChange = remember(ui) {
            { value: String -> ui.updateDraft { it.copy(cc = value) } }
        }
        BareField(
            value = draft.cc,
            onValueChange = onCcChange,
            modifier = Modifier.weight(1f),
            keyboardType = KeyboardType.Email,
        )
    }
}
