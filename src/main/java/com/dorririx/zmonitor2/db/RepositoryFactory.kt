package com.dorririx.zmonitor2.db

import android.content.Context
import androidx.preference.PreferenceManager
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Guarda o repositório escolhido por [Prefs.connectionMode] ("1" = demo, senão SQL) até [destroy]
 * ou até o modo mudar, e os executores das acções: série (uma thread) e paralelo (pool).
 */
object RepositoryFactory {
    @JvmField val serialExecutor: Executor = Executors.newSingleThreadExecutor()
    @JvmField val parallelExecutor: Executor = Executors.newCachedThreadPool()
    private var instance: IRepository? = null

    @JvmStatic fun getParallelExecutor(): Executor = parallelExecutor

    @JvmStatic @Synchronized
    fun getInstance(context: Context): IRepository {
        val demo = PreferenceManager.getDefaultSharedPreferences(context).get(Prefs.connectionMode) == "1"
        if (instance != null && (instance is DemoRepository) != demo) destroy()
        return instance ?: (if (demo) DemoRepository() else SQLCachedRepository()).also { instance = it }
    }

    @JvmStatic @Synchronized
    fun destroy() {
        instance?.closeConnection()
        instance = null
    }
}
