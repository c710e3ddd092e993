package com.dorririx.zmonitor2

import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AbstractComposeView
import androidx.preference.PreferenceManager
import com.dorririx.zmonitor2.db.DemoRepository
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.util.Global
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor

/**
 * Base of the Robolectric tests: each test gets the manifest's ZMonitor anew, so Koin and the repository are reset after it.
 * The demo, the monitor's lists and Compose's recomposers are statics that outlive a test in the sandbox: each test starts
 * from a fresh demo with earlier recomposers stopped, and ends its windows' compositions and models (the monitor's polling).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Robolectric drops the main looper's messages between tests, and with them a dispatch that
     * Compose's main dispatcher had posted; cleared flags make it post again.
     */
    @Before
    fun freshComposeDispatcher() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        Recomposer.runningRecomposers.value.forEach { (it.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(it) as Recomposer).cancel() }
        DemoRepository.reset()
        (DemoRepository::class.java.getDeclaredField("nextNumero").apply { isAccessible = true }.get(null) as AtomicInteger).set(2000)
        Global.pedidos = CopyOnWriteArrayList()
        Global.AllCentros = CopyOnWriteArrayList(); Global.SelectedCentros = CopyOnWriteArrayList()
        Global.AllZonas = CopyOnWriteArrayList(); Global.SelectedZonas = CopyOnWriteArrayList()
    }

    @After
    fun resetApp() {
        fun composeViews(view: View): List<AbstractComposeView> = when (view) {
            is AbstractComposeView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
            else -> emptyList()
        }
        WindowManagerGlobal.getInstance().run { viewRootNames.map { getRootView(it) } }.flatMap(::composeViews)
            .forEach { (it.context as? ComponentActivity)?.viewModelStore?.clear(); it.disposeComposition() }
        ShadowLooper.idleMainLooper()
        RepositoryFactory.destroy()
        stopKoin()
    }
}
