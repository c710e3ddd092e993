package com.dorririx.zmonitor2

import com.dorririx.zmonitor2.db.RepositoryFactory
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.ContinuationInterceptor

/** Base of the Robolectric tests: each test gets the manifest's ZMonitor anew, so Koin and the repository are reset after it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Robolectric drops the main looper's messages between tests, and with them a dispatch that
     * Compose's main dispatcher had posted; cleared flags make it post again.
     */
    @Before
    fun freshComposeDispatcher() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
    }

    @After
    fun resetApp() {
        RepositoryFactory.destroy()
        stopKoin()
    }
}
