package com.dorririx.zmonitor2

import com.dorririx.zmonitor2.db.RepositoryFactory
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Base of the Robolectric tests: each test gets the manifest's ZMonitor anew, so Koin and the repository are reset after it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @After
    fun resetApp() {
        RepositoryFactory.destroy()
        stopKoin()
    }
}
