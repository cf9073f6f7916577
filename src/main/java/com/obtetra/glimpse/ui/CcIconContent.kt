/*
 * Draws the Cc/Bcc toggle's arrow from draft.showCc: expandLess while it is true, expandMore
 * otherwise, with the same description in both states.
 */
package com.obtetra.glimpse.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.obtetra.glimpse.data.Draft

internal class CcIconContent(private val draft: Draft) {
    @Composable
    fun Content() {
        Icon(
            imageVector = if (draft.showCc) GI.expandLess else GI.expandMore,
            contentDescription = "Cc / Bcc",
        )
    }
}
