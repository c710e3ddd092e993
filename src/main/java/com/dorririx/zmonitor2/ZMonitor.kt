/*
 * Sets up the app when its process starts. First it seeds preference defaults, applies the theme
 * and locale, repairs stored customer-colour values and starts the printer service. Then it starts
 * Koin with two modules. The domain module supplies preferences, a repository, a backup service
 * and the order repository. The presentation module builds each screen's view model from those
 * bindings. Everything after seeding reads the default SharedPreferences file, so seeding must
 * stay first.
 */
package com.dorririx.zmonitor2

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.dorririx.zmonitor2.config.seedFirstRunDefaults
import com.dorririx.zmonitor2.config.migrateClientColorSentinel
import com.dorririx.zmonitor2.db.IRepository
import com.dorririx.zmonitor2.db.OrderRepository
import com.dorririx.zmonitor2.db.OrderRepositoryImpl
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.printer.SunmiPrintHelper
import com.dorririx.zmonitor2.screens.customerOrder.CustomerOrdersViewModel
import com.dorririx.zmonitor2.screens.monitor.MonitorViewModel
import com.dorririx.zmonitor2.screens.orderDetail.OrderDetailViewModel
import com.dorririx.zmonitor2.screens.orderSummary.OrderSummaryViewModel
import com.dorririx.zmonitor2.screens.recoverOrders.RecoverOrdersViewModel
import com.dorririx.zmonitor2.screens.settings.PrinterManagerViewModel
import com.dorririx.zmonitor2.screens.settings.SettingsBackupService
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel
import com.dorririx.zmonitor2.screens.unlockProducts.UnlockProductsViewModel
import com.dorririx.zmonitor2.theme.ZsThemeController
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.LocaleController
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.dsl.module

class ZMonitor :
    Application() {

    override fun onCreate() {
        super.onCreate()
        val ctx: Context = this
        // This is the same default preferences file that the SharedPreferences binding in
        // domainModule returns, so values written here are what the injected view models read.
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Explicit defaults on first install, before ZsThemeController /
        // LocaleController read any pref.
        seedFirstRunDefaults(prefs)

        // CHANGE THEME...
        ZsThemeController.init(prefs)
        // CHANGE LANGUAGE...
        LocaleController.init(prefs)

        // Repair stored customer-colour values.
        migrateClientColorSentinel(prefs)

        // The helper is reached through getInstance, so later callers get the object that was
        // initialised here with the application context.
        SunmiPrintHelper.getInstance().initSunmiPrinterService(ctx)

        // Koin starts last, after the preferences are repaired, so no injected object sees
        // unseeded or unmigrated values; startKoin may run only once per process.
        startKoin {
            androidLogger()
            androidContext(this@ZMonitor)
            modules(domainModule, presentationModule)
        }
    }
}

/**
 * Every entry is a factory, so each injection creates a new view model and none is shared between
 * screens.
 */
val presentationModule = module {
    factory { CustomerOrdersViewModel(ordersRepository = get()) }
    factory { MonitorViewModel(applicationContext = androidApplication(), preferences = get()) }
    factory { OrderDetailViewModel(application = androidApplication(), savedStateHandle = get()) }
    factory { UnlockProductsViewModel(applicationContext = androidApplication()) }
    factory { RecoverOrdersViewModel(applicationContext = androidApplication()) }
    factory { OrderSummaryViewModel(applicationContext = androidApplication(), preferences = get()) }
    factory { SettingsViewModel(applicationContext = androidApplication(), prefs = get(), backup = get()) }
    factory { PrinterManagerViewModel(applicationContext = androidApplication(), prefs = get()) }
}

val domainModule = module {
    // Because this is a factory, getInstance runs on each injection; whether the same repository
    // comes back is up to RepositoryFactory.
    factory<IRepository> { RepositoryFactory.getInstance(context = androidApplication()) }
    // Each lookup returns the default preferences file for the application context.
    factory<SharedPreferences> { PreferenceManager.getDefaultSharedPreferences(androidApplication()) }
    factory { SettingsBackupService(applicationContext = androidApplication(), prefs = get()) }
    factory<OrderRepository> {
        OrderRepositoryImpl(
            repositoryManager = get(),
            preferences = get(),
            applicationContext = androidApplication(),
            externalIdLength = Global.OrderNumberDigitsDigitalSign
        )
    }
}
