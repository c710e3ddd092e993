/*
 * Ties each setting constant to a fixed string key, so code reading settings uses key instead of
 * repeating the literal.
 */
package com.dorririx.zmonitor2.model

enum class PreferenceKeys(val key: String) {
    SIZE_DATETIME("prefSizeDateTime"),
    READY_TEXT("prefReadyText"),
    PREPARE_TEXT("prefPrepareText"),
    CLIENT_TIME("prefClientTime"),
    CLIENT_LOGO("prefClientLogo"),
    CLIENT_CLOCK_SIZE("prefClientClockSize"),
    CLIENT_ORDER_NUMBER_SIZE("prefClientOrderNumberSize"),
    CLIENT_SHOW_DELIVERY_TIMER("prefClientShowDeliveryTimer"),
    CLIENT_IN_PROGRESS_TITLE("prefClientInProgressTitle"),
    CLIENT_READY_TITLE("prefClientReadyTitle"),
    TAKE_AWAY_CENTROS_ENABLE("prefTakeAwayCentrosEnable"),
    CLIENT_FIELD("prefClientField"),
    /**
     * These two keys lack the pref prefix used by the others.
     */
    FOOTER_LABEL("footerLabel"),
    FOOTER_MESSAGE("footerMessage"),
    /**
     * The key spelling differs from the constant name, so lookups must use key, not name.
     */
    HIDE_DELIVERY_EXPIRED("prefHideDeliverExpired"),
    DELIVERY_TIMER_MINUTES("prefDeliverTimer"),
    KIOSK_MODE("prefKioskMode"),
    CLIENT_BEEP("prefClientBeep"),
}
