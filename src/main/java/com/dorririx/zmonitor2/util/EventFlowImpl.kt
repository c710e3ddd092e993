/*
 * Implements EventFlow with a buffered channel: each sendEvent launches a coroutine that sends
 * into the channel, and eventFlow receives from it.
 */
package com.dorririx.zmonitor2.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class EventFlowImpl<T>: EventFlow<T>{


    private val eventChannel = Channel<T>(Channel.BUFFERED)
    /**
     * receiveAsFlow gives each event to only one collector, so several collectors split the events
     * rather than each seeing all of them.
     */
    override val eventFlow: Flow<T>  = eventChannel.receiveAsFlow()
    override fun CoroutineScope.sendEvent(event: T): Job {
        return launch {
            eventChannel.send(event)
        }
    }

}
