package com.dorririx.zmonitor2.screens.monitor

/** Estado da conexão do monitor. */
enum class ConnectionStatus { LOADING, OFFLINE, ONLINE, SYNC_ERROR }
