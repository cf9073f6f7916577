package com.obtetra.glimpse.ui

import androidx.compose.runtime.staticCompositionLocalOf

/** The MailUi that GlimpseActivity provides to every composable below it. */
val LocalMailUi = staticCompositionLocalOf<MailUi> { error("No MailUi provided") }
