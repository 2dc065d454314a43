/*
 * Small Android extension helpers: flow error handling and collection, a once-per-second countdown
 * job, AndroidViewModel creation scoped to a fragment's or activity's store, layout params matched
 * to a view's parent type, dp/sp conversion and click throttling. Each helper stands alone, and
 * none shares state with another.
 */
package zone.yusei.godvip.base.ext.util

import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider

import com.darket.dexun.wifi.lLIllIlIlLilIlLiilLiIlliILLLLIIiilll

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/**
 * Hands any upstream exception to bloc and then ends the flow normally, so the collector never
 * sees that exception.
 */
fun <T> Flow<T?>.catchError(bloc:(Throwable)->Unit): Flow<T?> = catch {
    bloc(it)
}

/**
 * Emits total down to 0, so total = 3 gives ticks 3, 2, 1, 0, and a negative total emits nothing
 * and goes straight to onFinish. Each emit is followed by a one-second delay, so onFinish comes
 * about a second after the last tick. The builder runs on Default, while onTick and onFinish run
 * on Main. Cancelling the returned Job also triggers onFinish, because onCompletion runs on any
 * termination.
 */
fun countDownCoroutines(
    total: Int,
    onTick: (Int) -> Unit,
    onFinish: () -> Unit,
    scope: CoroutineScope = GlobalScope
): Job = flow {
    // 发射倒数计时数字流
    for (i in total downTo 0) {
        emit(i)
        delay(1000L)
    }
}.flowOn(Dispatchers.Default)
    .onCompletion { onFinish() }
    .onEach { onTick(it) }
    .flowOn(Dispatchers.Main)
    .launchIn(scope)

/**
 * 创建ViewModel
 */
@Throws(Exception::class)
fun <T : AndroidViewModel> Fragment.createAndroidVM(name: Class<T>): T {
    // Throws when the fragment has no activity, because the factory needs the Application.
    val activity = activity ?: throw Exception(
        lLIllIlIlLilIlLiilLiIlliILLLLIIiilll.IILIIIIiililLiIIiLILIlillILlLILLiIlIIliLI(
            byteArrayOf(), byteArrayOf()
        )
    )
    // Uses the fragment's own viewModelStore, so the instance lives with this fragment and is not
    // shared with its activity. Repeat calls with the same class return the same instance.
    return ViewModelProvider(
        viewModelStore,
        ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application)
    )[name]
}

/**
 * 创建ViewModel
 */
fun <T : AndroidViewModel> AppCompatActivity.createAndroidVM(name: Class<T>): T {
    return ViewModelProvider(
        viewModelStore,
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    )[name]
}

fun View.generateLayoutParams(
    width: Int,
    height: Int,
    function: ((Int, Int) -> ViewGroup.LayoutParams)? = null
): ViewGroup.LayoutParams? {
    // Branches are tried in order, so a parent that subclasses LinearLayout gets LinearLayout
    // params. A parent that is not a ViewGroup, or a missing parent, falls through to function,
    // which yields null when it is not given.
    return when (parent) {
        is LinearLayout -> {
            LinearLayout.LayoutParams(width, height)
        }
        is FrameLayout -> {
            FrameLayout.LayoutParams(width, height)
        }
        is RelativeLayout -> {
            RelativeLayout.LayoutParams(width, height)
        }
        is ConstraintLayout -> {
            ConstraintLayout.LayoutParams(width, height)
        }
        is ViewGroup -> {
            ViewGroup.LayoutParams(width, height)
        }
        else -> function?.invoke(width, height)
    }
}

/**
 * Uses the system display metrics and truncates toward zero, so at density 2.75, 1.dp is 2.
 */
val Int.dp: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()

val Int.sp: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()

/**
 * Unlike the Int version, this keeps the fractional pixels.
 */
val Float.dp: Float
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        Resources.getSystem().displayMetrics
    )

val Float.sp: Float
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        this,
        Resources.getSystem().displayMetrics
    )

/**
 * On an upstream exception, bloc gets null once, after any values already emitted. Exceptions
 * thrown by bloc inside collect are not caught here.
 */
suspend fun <T : Any> Flow<T>.next(bloc: suspend (T?) -> Unit) {
    catch { bloc(null) }.collect { bloc(it) }
}

fun View.setThrottleListener(delayMillis: Long = 1000, onClick: () -> Unit) {
    setOnClickListener {
        // 点击后在 delayMillis 内禁止再次点击
        isClickable = false
        onClick()
        postDelayed({ isClickable = true }, delayMillis)
    }
}
