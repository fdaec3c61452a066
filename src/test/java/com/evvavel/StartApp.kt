package com.evvavel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: the stubs/ backend, then the launcher activity with the real
 * Application, followed screen by screen; each screen's texts are printed and its PNG written
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        AppDriver.reset()
        println("stubs/ backend at ${AppDriver.backend.url()}")
        var activity = AppDriver.launch()
        while (true) {
            AppDriver.waitFor(3) { false }
            val name = activity.javaClass.simpleName
            println("== $name")
            AppDriver.visibleTexts(activity).forEach { println("   $it") }
            val png = File(System.getProperty("evvavel.screens", "target/screens"), "$name.png")
            AppDriver.screenshot(activity, png)
            println("   screenshot: $png")
            activity = AppDriver.follow(10) ?: break
        }
    }
}
