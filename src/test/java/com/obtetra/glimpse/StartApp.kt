/*
 * Starts GlimpseActivity under Robolectric against the replacements and, at each stop, prints
 * every text on screen and saves a PNG of the window. The single test always shows the welcome
 * screen; it signs in and shows the inbox only when `glimpse.account` is set, and it opens a link
 * only when `glimpse.intent` is also set. Each `show` first lets pending work settle, then
 * collects texts from the unmerged semantics tree and copies the window's pixels with PixelCopy on
 * native graphics.
 */
package com.obtetra.glimpse

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (README): GlimpseActivity under Robolectric against the replacements; prints the text on screen
 * and writes PNG screenshots to target/screenshots/. -Dglimpse.account adds that account, -Dglimpse.intent opens a link.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp : AppTest() {
    private fun show(name: String) {
        // Idling, sleeping and idling again lets work that started during the first idle finish
        // before the screen is read.
        rule.waitForIdle()
        Thread.sleep(500)
        rule.waitForIdle()
        println("── $name ──")
        // Reads the unmerged tree so texts inside merged rows are printed one by one, field
        // contents included.
        rule.onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) }
            .forEach { println(it) }
        val view = activity.window.decorView
        // The bitmap matches the decor view, so the PNG is the whole window.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bmp, {}, Handler(Looper.getMainLooper()))
        // PixelCopy answers on the main looper; idling it delivers the copy before the bitmap is
        // written.
        ShadowLooper.idleMainLooper()
        // Paths are relative to the working directory; mkdirs creates target/screenshots on first
        // use.
        val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }

    @Test fun start() {
        launch()
        show("welcome")
        // Without the property the run ends after the welcome screen.
        val account = System.getProperty("glimpse.account") ?: return
        addAccount(account)
        show("inbox")
        val link = System.getProperty("glimpse.intent") ?: return
        // Opens the link as a VIEW intent aimed at the app's activity.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(activity, GlimpseActivity::class.java))
        show("intent")
    }
}
