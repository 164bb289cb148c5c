/*
 * Robolectric tests drive the app's launcher activity through its on-screen keypad and check the
 * hex, decimal, octal and binary fields. Setup replaces RxJava's schedulers before the activity
 * starts, so debounced work waits on the test clock while other work runs inline. Each tap then
 * advances that clock after its click. The tests cover key layout and labels, which keys the
 * focused field enables, conversion between bases, and input while stopped.
 */
package net.lanvivel.baseconverter

import android.app.Activity
import android.graphics.Rect
import android.widget.Button
import android.widget.EditText
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // The debounce timers run on this scheduler; the io and main thread work runs at once.
    private val time = TestScheduler()
    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: Activity

    @Before
    fun launch() {
        // The handlers are installed before setup() so the activity's streams pick up the replaced
        // schedulers when they subscribe.
        RxJavaPlugins.setComputationSchedulerHandler { time }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        // Starts the activity as the launcher does, from the manifest's launcher intent.
        val app = RuntimeEnvironment.getApplication()
        // The non-null assertion fails setup, and every test, if the manifest declares no launcher
        // activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launched = Class.forName(intent.component!!.className) as Class<Activity>
        controller = Robolectric.buildActivity(launched, intent).setup()
        activity = controller.get()
    }

    /**
     * Keys are found by resource name, "button" plus the character, so 'X' finds the backspace key
     * labelled ⌫.
     */
    private fun key(name: Char): Button =
        activity.findViewById(activity.resources.getIdentifier("button$name", "id", activity.packageName))

    private fun field(id: Int): EditText = activity.findViewById(id)

    // Taps the keys one after another, each past the 100 ms debounce of the one before.
    private fun tap(keys: String) {
        for (name in keys) {
            key(name).performClick()
            time.advanceTimeBy(1, TimeUnit.SECONDS)
        }
    }

    private fun assertFields(hex: String, dec: String, oct: String, bin: String) {
        // All four fields go in one list, so a failure shows every field in hex, dec, oct, bin
        // order.
        assertEquals(listOf(hex, dec, oct, bin), listOf(R.id.editTextHex, R.id.editTextDec,
            R.id.editTextOct, R.id.editTextBin).map { field(it).text.toString() })
    }

    @Test
    fun showsEmptyFieldsAndAllKeysOnScreen() {
        assertFields("", "", "", "")
        for (name in "0123456789ABCDEFX") {
            val button = key(name)
            val shown = Rect()
            assertTrue(button.isShown && button.getGlobalVisibleRect(shown))
            // A key clipped by the screen or its parent has a smaller visible rectangle than its
            // full size.
            assertEquals("key $name cut off", button.width * button.height, shown.width() * shown.height())
            assertEquals(if (name == 'X') "⌫" else "$name", button.text.toString())
        }
    }

    @Test
    fun focusedFieldEnablesItsDigitsAndTakesTheKeys() {
        val bases = mapOf(R.id.editTextHex to 16, R.id.editTextDec to 10, R.id.editTextOct to 8, R.id.editTextBin to 2)
        for ((id, base) in bases) {
            field(id).requestFocus()
            "0123456789ABCDEF".forEachIndexed { digit, name -> assertEquals("$name in base $base", digit < base, key(name).isEnabled) }
            assertTrue(key('X').isEnabled)
        }
        field(R.id.editTextOct).requestFocus()
        tap("71")
        assertEquals("71", field(R.id.editTextOct).text.toString())
        tap("X")
        assertEquals("7", field(R.id.editTextOct).text.toString())
        // The first backspace empties "7"; the second, on an empty field, must leave it empty.
        tap("XX")
        assertEquals("", field(R.id.editTextOct).text.toString())
    }

    @Test
    fun convertsToTheOtherBasesAndClearsThemWhenNoValue() {
        field(R.id.editTextHex).requestFocus()
        tap("F")
        assertFields("F", "15", "17", "1111")
        tap("X")
        assertFields("", "", "", "")
        tap("FF")
        assertFields("FF", "255", "377", "11111111")
        field(R.id.editTextBin).requestFocus()
        tap("X")
        // Backspace on binary 11111111 gives 1111111, and the other fields follow as 7F, 127 and
        // 177.
        assertFields("7F", "127", "177", "1111111")
        field(R.id.editTextHex).requestFocus()
        tap("FFFFFFF")
        // Seven more Fs after 7F give 7FFFFFFFF, a 35-bit value, and the other fields are expected
        // to clear.
        assertFields("7FFFFFFFF", "", "", "")
    }

    @Test
    fun typesNothingWhileStoppedAndAgainAfterRestart() {
        field(R.id.editTextDec).requestFocus()
        controller.pause().stop()
        tap("1")
        assertEquals("", field(R.id.editTextDec).text.toString())
        controller.restart().resume()
        // Decimal 10 after restart converts to A, 12 and 1010.
        tap("10")
        assertFields("A", "10", "12", "1010")
    }
}
