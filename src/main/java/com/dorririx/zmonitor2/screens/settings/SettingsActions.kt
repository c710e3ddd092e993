package com.dorririx.zmonitor2.screens.settings

import android.content.Context
import android.util.Log

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.db.IRepository
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.db.RepositoryManager
import com.dorririx.zmonitor2.printer.PosPrinter
import com.dorririx.zmonitor2.util.Global

import java.util.concurrent.Executor

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ações de background da tela de configurações:
 * injeção/limpeza de pedidos mock, teste de banco e teste de impressora.
 *
 * Os parâmetros de construção injetam dependências, com defaults de produção.
 */
class SettingsActions(
    private val applicationContext: Context,
    private val repositoryProvider: (Context) -> IRepository = { ctx -> RepositoryFactory.getInstance(ctx) },
    private val executor: () -> Executor = { RepositoryFactory.parallelExecutor },
    private val printerFactory: (Context) -> PosPrinter = { PosPrinter(it, true) },
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    companion object {
        private const val TAG = "SettingsActions"
    }

    /** Injeta pedidos de teste no banco via thread em background. Informa o resultado via onToast. */
    fun injectMockOrders(onToast: (String) -> Unit) {
        // onToast runs on the executor's thread, so the caller must move any UI work to the main
        // thread.
        executor().execute {
            try {
                // The flag is set before connecting. It stays true after success and is cleared
                // only when a step throws.
                Global.MockDataMode = true
                val repo = repositoryProvider(applicationContext)
                repo.connect(applicationContext)
                repo.injectMockOrders()
                onToast("Pedidos de teste injetados — volte ao monitor")
            } catch (e: Exception) {
                Global.MockDataMode = false
                Log.e(TAG, "Error injecting mock orders", e)
                onToast("Falha ao injetar pedidos de teste")
            }
        }
    }

    /** Remove pedidos de teste do banco via thread em background. */
    fun clearMockOrders(onToast: (String) -> Unit) {
        executor().execute {
            try {
                val repo = repositoryProvider(applicationContext)
                repo.clearMockOrders()
                onToast("Dados de teste limpos")
            } catch (e: Exception) {
                // Failures are only logged and no toast is shown.
                Log.e(TAG, "Error clearing mock orders", e)
            }
        }
    }

    /**
     * Reseta dados de demonstração injetando novos pedidos mock.
     * Não altera Global.MockDataMode.
     */
    fun resetDemoData(onToast: (String) -> Unit) {
        executor().execute {
            try {
                // Unlike clearMockOrders, this connects before injecting.
                val repo = repositoryProvider(applicationContext)
                repo.connect(applicationContext)
                repo.injectMockOrders()
                onToast(applicationContext.getString(R.string.pref_demoModeResetDone))
            } catch (e: Exception) {
                Log.e(TAG, "Error resetting demo data", e)
            }
        }
    }

    /** Testa conectividade com o banco de dados de forma assíncrona. Retorna true se conectou OK. */
    suspend fun testDatabase(): Boolean = withContext(Dispatchers.IO) {
        // This always runs on Dispatchers.IO, not on the injected dispatcher.
        try {
            RepositoryManager.getInstance(applicationContext).forceReload()
            // Destroying after the reload makes the next getInstance build a new manager, so the
            // connect below tests a new connection.
            RepositoryManager.destroy()
            // If connect throws, closeConnection is skipped and the result is false.
            val ok = RepositoryManager.getInstance(applicationContext).connect(applicationContext)
            RepositoryManager.getInstance(applicationContext).closeConnection()
            ok
        } catch (e: Exception) {
            Log.e(TAG, "Database test failed", e)
            false
        }
    }

    /** Testa a impressora principal imprimindo amostras de texto no [dispatcher]. */
    suspend fun testPrimaryPrinter() {
        withContext(dispatcher) {
            // An exception stops the remaining writes and skips cutPaper; the port is still closed.
            // It is only logged, so the caller gets no failure signal.
            var printer: PosPrinter? = null
            try {
                printer = printerFactory(applicationContext)
                printer.setFontBold()
                printer.write("TESTE BOLD" + PosPrinter.LF)
                printer.setFontBig()
                printer.write("TESTE BIG" + PosPrinter.LF)
                printer.setFontNormal()
                printer.write("TESTE NORMAL" + PosPrinter.LF)
                printer.setFontSmall()
                printer.write("TESTE PEQUENO" + PosPrinter.LF)
                printer.setFontOrderLines()
                printer.write("1  TESTE LINHAS PEDIDO" + PosPrinter.LF)
                printer.setFontNormal()
                printer.cutPaper()
            } catch (e: Exception) {
                Log.e(TAG, "Printer test failed", e)
            } finally {
                try {
                    printer?.closePort()
                } catch (e: Exception) {
                    Log.e(TAG, "Printer close failed", e)
                }
            }
        }
    }
}
