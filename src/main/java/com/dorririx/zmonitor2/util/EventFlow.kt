/*
 * Contract for sending events from a coroutine scope and collecting them as a flow.
 */
package com.dorririx.zmonitor2.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

interface EventFlow<T>{


    fun CoroutineScope.sendEvent(event: T): Job
    val eventFlow: Flow<T>
}
