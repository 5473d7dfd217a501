package com.example.domino

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Test helper: reads and taps the Compose screens of an activity and its dialogs. */
object Ui {
    /**
     * Creates, starts and resumes MainActivity as Android would: androidx.startup's provider first
     * (once per sandbox: WorkManager outlives a test). Frames follow the looper clock, so the
     * endless space-theme animation does not keep the looper busy.
     */
    fun start(): ActivityController<MainActivity> {
        ShadowChoreographer.setPaused(true)
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.domino.androidx-startup")
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun roots(a: Activity): List<SemanticsNode> =
        (listOf(a.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .mapNotNull { composeRoot(it)?.semanticsOwner?.rootSemanticsNode }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun text(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    /** Every text on screen, one entry per merged node. */
    fun texts(a: Activity): List<String> = roots(a).flatMap { all(it) }.map { text(it) }.filter { it.isNotBlank() }

    /** Lets background threads' posts and Compose frames run, for [ms] of real and looper time. */
    fun run(ms: Long = 300) {
        var left = ms
        while (left > 0) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            left -= 50
        }
    }

    /** Runs until [what] shows on screen, or fails after [ms]. */
    fun waitFor(a: Activity, what: String, ms: Long = 10_000): String {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            texts(a).firstOrNull { what in it }?.let { return it }
            run(100)
        }
        throw AssertionError("«$what» not on screen: ${texts(a)}")
    }

    private fun node(a: Activity, label: String): SemanticsNode =
        roots(a).flatMap { all(it) }.firstOrNull { n ->
            label in text(n) && (n.config.getOrNull(SemanticsActions.OnClick) != null ||
                n.config.getOrNull(SemanticsActions.SetText) != null)
        } ?: throw AssertionError("no control «$label»: ${texts(a)}")

    /** Taps the control whose text holds [label]. */
    fun click(a: Activity, label: String) {
        node(a, label).config[SemanticsActions.OnClick].action!!.invoke()
        run(200)
    }

    /** Types [value] into the text field whose text or label holds [label]. */
    fun type(a: Activity, label: String, value: String) {
        node(a, label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        run(200)
    }
}
