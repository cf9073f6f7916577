/*
 * Draws a still picture of a thread row caught mid-swipe: the tray for the configured swipe
 * action, with its color, icon and label, shows behind the row, and the row is pushed sideways to
 * uncover it.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun SwipeRowPreview(ui: MailUi, index: Int, rightSide: Boolean) {
    // A right swipe uses the swipeRight preference, and the left side uses swipeLeft.
    val act = if (rightSide) ui.prefs.swipeRight else ui.prefs.swipeLeft
    // swipeLook maps the action to a color, an icon and a label; the label also serves as the
    // icon's accessibility description.
    val (color, icon, label) = swipeLook(act)
    Box(Modifier.fillMaxWidth().background(color), contentAlignment = Alignment.TopStart) {
        // The tray content sits at the edge the row moves away from: the start edge for a right
        // swipe and the end edge for a left swipe.
        Row(
            Modifier.align(if (rightSide) Alignment.CenterStart else Alignment.CenterEnd)
                .padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = label, tint = Color.White)
            Spacer(Modifier.width(8.dp))
            Text(label, color = Color.White, fontWeight = FontWeight.SemiBold)
        }
        // Shift the row sideways to reveal the action tray behind it.
        Box(Modifier.offset(x = if (rightSide) 150.dp else (-150).dp)) {
            ThreadRow(ui, ui.threads[index])
        }
    }
}
