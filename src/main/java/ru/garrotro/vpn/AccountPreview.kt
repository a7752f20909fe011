/*
 * Compile-time constants giving a zero ruble balance and a top-up page address.
 */
package ru.garrotro.vpn

object AccountPreview {
    const val balanceRub = 0
    const val topUpUrl = "https://cabinet.vendor.example/cabinet.html#balanceSection"
}
