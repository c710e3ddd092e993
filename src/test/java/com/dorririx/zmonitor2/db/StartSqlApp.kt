package com.dorririx.zmonitor2.db

import com.dorririx.zmonitor2.StartApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command in SQL mode: the SQL Server stand-in (stubs/sqlserver) with its demo rows, the connection settings pointing at it, then StartApp's run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w1280dp-h800dp-land-mdpi")
class StartSqlApp {
    @Test
    fun start() {
        SqlServer.start(RuntimeEnvironment.getApplication())
        StartApp().start()
    }
}
