package ru.garrotro.vpn

/**
 * What the tunnel shows; AppUpdate reads only its phase.
 */
data class TunnelUi(
    val phase: TunnelPhase = TunnelPhase.Idle
)
