/*
 * Adds one Back button to a horizontal bar and lets the screen choose what a tap on it does.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.loomit.main.view.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

/** The debugging suite's top bar: its back control runs the navigation action. */
internal class LoomitToolbar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val backButton = Button(context).apply { text = "Back" }

    init {
        addView(backButton)
    }

    fun setNavigationAction(action: () -> Unit) {
        // Each call replaces the previous listener, so only the latest action runs.
        backButton.setOnClickListener { action() }
    }
}
