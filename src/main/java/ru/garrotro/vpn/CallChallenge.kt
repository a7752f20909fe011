package ru.garrotro.vpn

/**
 * The answer to a call request: purpose is "login" or "trial", info is the text to show.
 */
data class CallChallenge(
    val purpose: String,
    val info: String
)
