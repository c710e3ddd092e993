/*
 * Drives a customer-facing order board. On creation it reloads the repository's configuration,
 * copies display settings into the UI state and stores a few behaviour flags in private fields. It
 * then collects the order stream, splitting orders into in-preparation, ready and a single main
 * ready order. Each time new ready ids appear and the beep is enabled, it sends a PlayReadyAlert
 * event. The settings must be read before the order loop starts, because the loop reads the flags,
 * the id length and the group type that the setup writes.
 */
package com.dorririx.zmonitor2.screens.customerOrder

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorririx.zmonitor2.db.OrderRepository
import com.dorririx.zmonitor2.model.GroupByType
import com.dorririx.zmonitor2.util.EventFlow
import com.dorririx.zmonitor2.util.EventFlowImpl
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Events go out through the delegated EventFlowImpl. The dispatcher defaults to IO and can be
 * swapped in a constructor call.
 */
class CustomerOrdersViewModel(
    private val ordersRepository: OrderRepository,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel(),
    EventFlow<CustomerOrdersViewModel.CustomerOrdersEvents> by EventFlowImpl() {

    /**
     * Set once in setupCustomValues. When false, getOrdersInLoop never sends PlayReadyAlert.
     */
    private var readyBeepEnabled = false
    private var readyOnlyWhenAllLinesDone: Boolean = false
    /**
     * Passed with the delivery timer and the all-lines flag to each toOrder call.
     */
    private var externalIdLength = 0
    private var deliveryTimerMinutes = 0L
    /**
     * Stays null until the first successful order read. After that it holds the ready ids from the
     * previous read, which are compared with the current ones.
     */
    private var lastReadyIds: Set<String>? = null

    sealed interface CustomerOrdersEvents {
        data object NavigateBack : CustomerOrdersEvents
        data object PlayReadyAlert : CustomerOrdersEvents
    }

    val _uiState = MutableStateFlow(CustomerOrdersUiState())
    /**
     * Read-only view of the state that setupCustomValues, updateLogo and the order loop build up.
     */
    val uiState = _uiState.asStateFlow()

    sealed interface CustomerOrdersActions {
        data object OnFooterLongPressed : CustomerOrdersActions
    }

    /**
     * A long press on the footer is the only action, and it only sends NavigateBack.
     */
    fun onAction(action: CustomerOrdersActions) {
        Log.d(TAG, "onAction: $action")
        when (action) {
            is CustomerOrdersActions.OnFooterLongPressed -> viewModelScope.sendEvent(
                CustomerOrdersEvents.NavigateBack
            )
        }
    }

    /**
     * Setup starts as soon as the ViewModel is constructed.
     */
    init {
        setup()
    }

    private fun setup() {
        // One coroutine runs the three steps in order. Configs are reloaded before any value is
        // read, and getOrdersInLoop only starts after setupCustomValues has filled the fields it
        // uses.
        viewModelScope.launch(dispatcher) {
            ordersRepository.reloadConfigs()
            setupCustomValues()
            getOrdersInLoop()
        }
    }

    private suspend fun setupCustomValues() {
        val textColorReadyValue: Int? = ordersRepository.getTextColorReady()
        val textColorInProgressValue: Int? = ordersRepository.getTextColorInProgress()
        val backgroundColorReadyValue: Int? = ordersRepository.getBackgroundColorReady()
        val backgroundColorInProgressValue: Int? = ordersRepository.getBackgroundColorInProgress()
        val headerBackgroundColorInProgressValue: Int? =
            ordersRepository.getHeaderBackgroundColorInProgress()
        val headerBackgroundColorReadyValue: Int? =
            ordersRepository.getHeaderBackgroundColorReady()
        val footerBackgroundColorValue: Int? = ordersRepository.getFooterBackgroundColor()
        val footerTextColorValue: Int? = ordersRepository.getFooterTextColor()
        val footerLabelValue: String? = ordersRepository.getFooterLabel()
        // Stored in the UI state below, where getOrdersInLoop reads it back when mapping orders.
        val groupTypeValue: GroupByType = ordersRepository.getGroupType()
        externalIdLength = ordersRepository.getExternalIdLength()

        // The logo gets its own state update before the main settings update.
        updateLogo()

        _uiState.update { currentState ->
            // These are read again on every retry of the state update
            val headerTextColorInProgressValue: Int? =
                ordersRepository.getHeaderTextColorInProgress()
            val headerTextColorReadyValue: Int? = ordersRepository.getHeaderTextColorReady()
            val kioskModeEnabledValue: Boolean = ordersRepository.isKioskModeEnabled()
            val footerMessageValue: String = ordersRepository.getFooterMessage()
            val clockSizeValue: Int = ordersRepository.getClockSize()
            val orderNumberSizeValue: Int = ordersRepository.getOrderNumberSize()
            val inProgressTitle: String? = ordersRepository.getInProgressTitle()
            val readyTitle: String? = ordersRepository.getReadyTitle()
            val showDeliveryTimer: Boolean = ordersRepository.getShowDeliveryTimer()
            val numberFrameEnabledValue: Boolean = ordersRepository.isNumberFrameEnabled()
            currentState.copy(
                inProgressTextColor = textColorInProgressValue,
                readyTextColor = textColorReadyValue,
                readyBackgroundColor = backgroundColorReadyValue,
                inProgressBackgroundColor = backgroundColorInProgressValue,
                inProgressHeaderBackgroundColor = headerBackgroundColorInProgressValue,
                inProgressHeaderTextColor = headerTextColorInProgressValue,
                readyHeaderBackgroundColor = headerBackgroundColorReadyValue,
                readyHeaderTextColor = headerTextColorReadyValue,
                footerBackgroundColor = footerBackgroundColorValue,
                footerTextColor = footerTextColorValue,
                footerLabel = footerLabelValue,
                footerMessage = footerMessageValue,
                clockSize = clockSizeValue,
                orderNumberSize = orderNumberSizeValue,
                groupByType = groupTypeValue,
                showDeliveryTimer = showDeliveryTimer,
                numberFrame = numberFrameEnabledValue,
                kioskMode = kioskModeEnabledValue,
                inProgressTitle = inProgressTitle,
                readyTitle = readyTitle,
            )
        }
        // These fields are written before setupCustomValues returns, so the first order read
        // already sees them.
        this.readyBeepEnabled = ordersRepository.isReadyBeepEnabled()
        this.readyOnlyWhenAllLinesDone = ordersRepository.isReadyOnlyWhenAllLinesDone()
        this.deliveryTimerMinutes = ordersRepository.getDeliveryTimerMinutes()
    }

    private suspend fun updateLogo() {
        // Any exception, from the repository or from parsing, leaves the logo null and only logs
        // the stack trace.
        val customLogoURI = try {
            Log.d(TAG, "updateLogo: ${ordersRepository.getCustomLogoURI()}")
            Uri.parse(ordersRepository.getCustomLogoURI())
        } catch (e: Exception) {
            Log.d(TAG, "updateLogo: ${e.stackTraceToString()}")
            null
        }
        _uiState.update { currentState ->
            currentState.copy(
                customLogoURI = customLogoURI,
            )
        }
    }

    private suspend fun getOrdersInLoop() {
        // Each emission is a Result, and the lambda runs once per emission until the flow
        // completes.
        ordersRepository.getAllOrders().collect { result ->
            // A failed read keeps the lists already shown.
            val orders = result.getOrNull()?.map {
                // The group type comes from the current UI state, which setupCustomValues has
                // already set.
                it.toOrder(_uiState.value.groupByType, externalIdLength, deliveryTimerMinutes, readyOnlyWhenAllLinesDone)
            } ?: return@collect
            val previousReadyIds = lastReadyIds
            // Ids are the full order numbers, taken before the displayed number is cut, so two
            // orders ending in the same digits stay distinct.
            val readyIds = orders.filter { it.isReady }
                .map { it.id }
                .toSet()
            lastReadyIds = readyIds
            // The alert depends only on whether newlyReadyIds returns a non-empty set for the
            // previous and current ids.
            val newlyReady = newlyReadyIds(previousReadyIds, readyIds).isNotEmpty()

            if (readyBeepEnabled && newlyReady) {
                viewModelScope.sendEvent(CustomerOrdersEvents.PlayReadyAlert)
            }
            // The latest ready order is shown apart, above the other ready ones.
            val ready = orders.filter { it.isReady }
            // A missing readyAt counts as 0. For example, ready orders with readyAt 100, 250 and
            // null make the 250 one main. With no ready orders, main is null and readyOrders is
            // empty.
            val main = ready.maxByOrNull { it.readyAt ?: 0L }
            _uiState.update { state ->
                state.copy(
                    preparationOrders = orders.filterNot { it.isReady },
                    readyOrders = ready.filter { it !== main },
                    mainReadyOrder = main,
                )
            }
        }
        // Runs only after the order flow completes. It waits five seconds, then starts collecting
        // again.
        delay(5.seconds)
        getOrdersInLoop()
    }

    companion object {
        /**
         * Tag for the debug logs in this class.
         */
        const val TAG = "CustomerOrdersViewModel"
    }
}
