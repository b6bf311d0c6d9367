/*
 * Holds two test helpers. One drives Robolectric's main looper until a condition holds or five
 * seconds pass; the other flattens a view tree into its visible texts.
 */
package com.weldedor.android.xmediator.core

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds: repository changes arrive through the IO dispatcher. */
internal fun awaitMain(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // check throws IllegalStateException with this message once the deadline passes.
        check(System.currentTimeMillis() < deadline) { "timed out waiting on the main thread" }
        Thread.sleep(10)
    }
}

/** The texts of the visible text views under this view, in layout order. */
internal fun View.texts(): List<String> =
    when {
        visibility != View.VISIBLE -> emptyList()
        // TextView is tested before ViewGroup; Buttons and EditTexts are TextViews, so their texts
        // are read here.
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
