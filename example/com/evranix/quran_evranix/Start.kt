package com.evranix.quran_evranix

import android.content.Intent
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

/**
 * The start: opens MainActivity under Robolectric as a notification would (with a route), then
 * plays the Dart side: takes the route and asks for the app version.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val dart = Dart(Intent(app, MainActivity::class.java).putExtra("route", "/prayer"))
        println("route: " + dart.call("take", channel = "sakina/route").value)
        println("version: " + dart.call("appVersion").value)
    }
}

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
