package ru.garrotro.vpn

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The tunnel's state, shared across the app. The tunnel, which is not in this source, sets it.
 */
object TunnelState {
    val ui = MutableStateFlow(TunnelUi())
}
