package com.example.domino

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Test helper: reads and taps the Compose screens of an activity and its dialogs. */
object Ui {
    /**
     * Creates, starts and resumes MainActivity as Android would: androidx.startup's provider first,
     * as in a new process (WorkManager's singleton would outlive a test's Application). Frames
     * follow the looper clock, so the endless space-theme animation does not keep the looper busy.
     */
    fun start(): ActivityController<MainActivity> {
        ShadowChoreographer.setPaused(true)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.domino.androidx-startup")
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { run(300) }
    }

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Compose runs a pending remeasure, such as the hand's lazy row after a drawn tile, on the
     * draw pass, which Robolectric skips; so each root is laid out first, as Compose's test rule does.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun roots(a: Activity): List<SemanticsNode> =
        (listOf(a.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .mapNotNull { composeRoot(it) }
            .onEach { it.measureAndLayoutForTest() }
            .map { it.semanticsOwner.rootSemanticsNode }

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
        var hit: String? = null
        until(a, ms, "«$what» not on screen") { hit = texts(a).firstOrNull { what in it }; hit != null }
        return hit!!
    }

    private fun controls(a: Activity, label: String): List<SemanticsNode> =
        roots(a).flatMap { all(it) }.filter { n ->
            label in text(n) && (n.config.getOrNull(SemanticsActions.OnClick) != null ||
                n.config.getOrNull(SemanticsActions.SetText) != null)
        }

    private fun node(a: Activity, label: String, nth: Int = 0): SemanticsNode =
        controls(a, label).let { it.getOrNull(if (nth < 0) it.size + nth else nth) }
            ?: throw AssertionError("no control «$label»: ${texts(a)}")

    /** Taps the [nth] control (-1: the last) whose text holds [label]; "" means the controls with no text. */
    fun click(a: Activity, label: String, nth: Int = 0) {
        val n = if (label.isEmpty()) unlabeled(a)[nth] else node(a, label, nth)
        n.config[SemanticsActions.OnClick].action!!.invoke()
        run(200)
    }

    /** The controls with no text, such as the hand's tiles, in screen order. */
    fun unlabeled(a: Activity): List<SemanticsNode> = roots(a).flatMap { all(it) }
        .filter { text(it).isBlank() && it.config.getOrNull(SemanticsActions.OnClick) != null }

    /** Runs until [done] holds, or fails after [ms]. */
    fun until(a: Activity, ms: Long = 10_000, what: String = "timed out", done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what; on screen: ${texts(a)}")
            run(100)
        }
    }

    /** Types [value] into the text field whose text or label holds [label]. */
    fun type(a: Activity, label: String, value: String) {
        node(a, label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        run(200)
    }
}
