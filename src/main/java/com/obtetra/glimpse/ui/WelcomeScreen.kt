/*
 * Two full-screen composables for the times the mail screens are not shown: WelcomeScreen before
 * any account exists, and LockCover while the app is locked. Both are stateless. The caller
 * supplies the working flag and the click callbacks, and decides when each screen is drawn.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** First run: the app's name, what it does, and the one way in. The button waits while working. */
@Composable
fun WelcomeScreen(working: Boolean, onAddAccount: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Glimpse", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Bold)
        Text("Gmail for all your accounts, and a glimpse of when the mail you send is opened.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        // While working, the button is disabled, so a second tap cannot start another add; the
        // small spinner appears before the label.
        Button(onClick = onAddAccount, enabled = !working) {
            if (working) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
            }
            Text("Add Google account")
        }
    }
}

/** Covers the whole app while it is locked; Unlock asks for face, fingerprint or screen lock again. */
@Composable
fun LockCover(onUnlock: () -> Unit) {
    // Fills the whole screen with an opaque background so nothing beneath it shows through.
    Column(
        Modifier.fillMaxSize().background(GlimpseColors.Wine),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(GI.lock, null, Modifier.size(56.dp), tint = Color.White)
        Text("Glimpse is locked", color = Color.White, style = MaterialTheme.typography.titleLarge)
        // The colours invert the cover: a white button with wine text on the wine background.
        Button(onClick = onUnlock, colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = GlimpseColors.Wine)) {
            Text("Unlock")
        }
    }
}
