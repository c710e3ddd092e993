/*
 * Declares suspend getters for display settings, such as sizes, colours, titles, footer texts, the
 * delivery timer and flags, plus the order list. The orders come as a Flow of Result, so a failure
 * reaches the collector as a value. reloadConfigs refreshes the settings.
 */
package com.dorririx.zmonitor2.db

import com.dorririx.zmonitor2.model.GroupByType
import com.dorririx.zmonitor2.model.Pedido
import kotlinx.coroutines.flow.Flow

interface OrderRepository {
    // Get configurations
    suspend fun getGroupType(): GroupByType
    suspend fun getClockSize(): Int
    suspend fun getOrderNumberSize(): Int
    suspend fun getCustomLogoURI(): String?

    suspend fun getShowDeliveryTimer(): Boolean
    suspend fun getDeliveryTimerMinutes(): Long

    suspend fun isReadyBeepEnabled(): Boolean
    suspend fun isKioskModeEnabled(): Boolean
    suspend fun isNumberFrameEnabled(): Boolean
    suspend fun getExternalIdLength(): Int
    suspend fun isReadyOnlyWhenAllLinesDone(): Boolean

    /**
     * The colour and title getters return nullable values, so callers must handle a missing value;
     * the in-progress set repeats for ready and footer.
     */
    suspend fun getHeaderBackgroundColorInProgress(): Int?
    suspend fun getHeaderTextColorInProgress(): Int?
    suspend fun getBackgroundColorInProgress(): Int?
    suspend fun getTextColorInProgress(): Int?
    suspend fun getInProgressTitle(): String?
    suspend fun getHeaderBackgroundColorReady(): Int?
    suspend fun getHeaderTextColorReady(): Int?
    suspend fun getBackgroundColorReady(): Int?
    suspend fun getTextColorReady(): Int?
    suspend fun getReadyTitle(): String?
    suspend fun getFooterBackgroundColor(): Int?
    suspend fun getFooterTextColor(): Int?
    suspend fun getFooterLabel(): String?
    suspend fun getFooterMessage(): String

    // Get all orders
    suspend fun getAllOrders(): Flow<Result<List<Pedido>>>
    /**
     * It is a suspend function like the getters, so it must be called from a coroutine.
     */
    suspend fun reloadConfigs()
}
