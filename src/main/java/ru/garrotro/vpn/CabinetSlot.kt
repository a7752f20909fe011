package ru.garrotro.vpn

/**
 * One device slot of the account. trafficUsed is -1 when the cabinet does not report it.
 */
data class CabinetSlot(
    val id: Int,
    val label: String,
    val expiryDate: String,
    val isActive: Boolean,
    val mine: Boolean,
    val handed: Boolean,
    val busy: Boolean,
    val busyWhere: String,
    val trafficUsed: Long
)
