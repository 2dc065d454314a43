/*
 * Robolectric tests for a set of utility extensions: flow error handling, a main-thread countdown,
 * view models scoped to an activity or fragment, layout params picked by the parent, dp/sp scaling
 * and click throttling. The tests share the application context and a shadow of the main looper.
 * Tests that schedule work on the main thread advance that looper by hand with idle or idleFor.
 */
package zone.yusei.godvip.base.ext.util

import android.app.Application
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import java.time.Duration.ofMillis
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class VM(app: Application) : AndroidViewModel(app)

@RunWith(RobolectricTestRunner::class)
class UtilsktxKtTest {
    private val context = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Emits 1 before throwing, so each test can see values that arrive before the failure.
     */
    private val failing = flow { emit(1); error("broken") }
    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun catchErrorHandsOnTheError() = runBlocking {
        var error: Throwable? = null
        // catchError passes the exception to its callback instead of rethrowing it, so toList
        // finishes with the value emitted before the error.
        assertEquals(listOf(1), failing.catchError { error = it }.toList())
        assertEquals("broken", error?.message)
    }

    @Test
    fun nextHandsOnNullOnError() = runBlocking {
        val got = mutableListOf<Int?>()
        failing.next(got::add)
        // When the flow fails, next delivers null after the real values.
        assertEquals(listOf(1, null), got)
    }

    @Test
    fun countDownTicksOnMainThenFinishes() {
        val events = mutableListOf<Any>()
        // A count of 1 gives two ticks, 1 then 0, followed by the finish callback.
        val job = countDownCoroutines(1, {
            assertTrue(Looper.getMainLooper().isCurrentThread)
            events += it
        }, { events += "end" })
        // Posted callbacks run only when Robolectric's main looper is idled, so the test keeps
        // idling it until the job completes.
        while (!job.isCompleted) looper.idle()
        assertEquals(listOf(1, 0, "end"), events)
    }

    @Test
    fun createAndroidVMPerOwner() {
        val activity = activity()
        val vm = activity.createAndroidVM(VM::class.java)
        assertSame(vm, activity.createAndroidVM(VM::class.java))
        assertSame(activity.application, vm.getApplication())
        val fragment = Fragment()
        // A fragment that is not attached cannot supply a view model; once committed, it gets its
        // own instance instead of the activity's.
        assertThrows(Exception::class.java) { fragment.createAndroidVM(VM::class.java) }
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        assertNotSame(vm, fragment.createAndroidVM(VM::class.java))
    }

    @Test
    fun layoutParamsFollowTheParent() {
        mapOf(
            LinearLayout(context) to LinearLayout.LayoutParams::class.java,
            FrameLayout(context) to FrameLayout.LayoutParams::class.java,
            RelativeLayout(context) to RelativeLayout.LayoutParams::class.java,
            ConstraintLayout(context) to ConstraintLayout.LayoutParams::class.java,
            GridLayout(context) to ViewGroup.LayoutParams::class.java
        ).forEach { (parent, type) ->
            assertEquals(type, View(context).also(parent::addView).generateLayoutParams(1, 2)!!.javaClass)
        }
        // A view with no parent yields null unless a factory is given, as in the next line.
        assertNull(View(context).generateLayoutParams(1, 2))
        assertEquals(2, View(context).generateLayoutParams(1, 2) { w, h -> ViewGroup.LayoutParams(w, h) }?.height)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun dpAndSpScale() {
        RuntimeEnvironment.setFontScale(0.5f)
        // xxhdpi sets density 3, so 10.dp is 30; font scale 0.5 makes sp 1.5 per unit, so 10.sp is
        // 15 and 1.5f.sp is 2.25.
        assertEquals(listOf(30, 15, 4.5f, 2.25f), listOf(10.dp, 10.sp, 1.5f.dp, 1.5f.sp))
    }

    @Test
    fun throttleBlocksTapsForTheDelay() {
        val view = activity().window.decorView
        var clicks = 0
        view.setThrottleListener(500) { clicks++ }
        view.performClick()
        // At 499 ms the view is still blocked; it becomes clickable again at exactly 500 ms.
        looper.idleFor(ofMillis(499))
        assertEquals(1, clicks)
        assertFalse(view.isClickable)
        looper.idleFor(ofMillis(1))
        assertTrue(view.isClickable)
    }
}
