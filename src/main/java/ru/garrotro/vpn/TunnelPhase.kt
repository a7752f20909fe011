package ru.garrotro.vpn

/**
 * Where the tunnel is; Connecting and Connected both hold back install dialogs.
 */
enum class TunnelPhase {
    Idle,
    Connecting,
    Connected,
}
