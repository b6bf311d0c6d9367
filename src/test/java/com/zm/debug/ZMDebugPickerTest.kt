/*
 * Drives the image pick end to end under Robolectric: pick() starts the picker activity, which
 * asks the system photo picker for an image, and takeResult() then gives either the path of a copy
 * or "cancelled". The system picker's answer is injected with receiveResult, so no real picker
 * runs.
 */
package com.zm.debug

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ZMDebugPickerTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Picks from the host and answers the system picker's request as the user would. */
    private fun pickAndAnswer(resultCode: Int, answer: Intent?): String? {
        ZMDebugPicker.pick(host)
        val pickerIntent = shadowOf(host).nextStartedActivity
        val picker = Robolectric.buildActivity(ZMDebugPicker::class.java, pickerIntent).setup().get()
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals("android.provider.action.PICK_IMAGES", request.intent.action)
        assertEquals("image/*", request.intent.type)
        // The cancel test runs this three times in a row, so the previous answer must be gone by
        // the next pick.
        assertNull("pending until the picker answers", ZMDebugPicker.takeResult())
        shadowOf(picker).receiveResult(request.intent, resultCode, answer)
        return ZMDebugPicker.takeResult()
    }

    @Test
    fun copiesThePickedImageWholeIntoTheCache() {
        val image = Random(7).nextBytes(40_000) // more than the 16 KiB copy buffer
        val chosen = File(host.filesDir, "chosen.jpg").apply { writeBytes(image) }

        val path = pickAndAnswer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))

        // The copy sits in the host's cache directory and matches the chosen file byte for byte.
        assertEquals(host.cacheDir, File(path!!).parentFile)
        assertArrayEquals(image, File(path).readBytes())
    }

    @Test
    fun cancelEmptyAnswerAndUnreadableImageAllGiveCancelled() {
        assertEquals("cancelled", pickAndAnswer(Activity.RESULT_CANCELED, null))
        assertEquals("cancelled", pickAndAnswer(Activity.RESULT_OK, Intent()))
        val missing = Uri.fromFile(File(host.filesDir, "missing.jpg"))
        assertEquals("cancelled", pickAndAnswer(Activity.RESULT_OK, Intent().setData(missing)))
    }

    @Test
    fun recreatedWhileTheSystemPickerIsOpenItLaunchesNoSecondOneAndStillTakesTheAnswer() {
        ZMDebugPicker.pick(host)
        val controller = Robolectric.buildActivity(ZMDebugPicker::class.java, shadowOf(host).nextStartedActivity).setup()
        // Drains every activity started for result, so the check after recreate sees only new
        // launches.
        val started = generateSequence { shadowOf(controller.get()).nextStartedActivityForResult }.toList()
        val request = started.single { it.intent.action == "android.provider.action.PICK_IMAGES" }

        controller.recreate()

        val picker = controller.get()
        // The recreated picker starts no second system picker, yet the answer to the first request
        // still reaches takeResult.
        assertNull(shadowOf(picker).nextStartedActivityForResult)
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", ZMDebugPicker.takeResult())
    }
}
