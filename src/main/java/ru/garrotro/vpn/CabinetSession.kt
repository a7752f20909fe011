package ru.garrotro.vpn

/**
 * The account as the cabinet reports it, with the device token that later calls send.
 * payDaysLeft is null when the tariff has no payment term; trialDaysLeft is -1 outside a trial.
 */
data class CabinetSession(
    val token: String,
    val phone: String,
    val name: String,
    val balance: Double,
    val tariffName: String,
    val slotsTotal: Int,
    val canAdd: Int,
    val slotsActive: Int,
    val isTrial: Boolean,
    val trialDaysLeft: Int,
    val payDaysLeft: Int?,
    val isMember: Boolean,
    val telegramLinked: Boolean,
    val slots: List<CabinetSlot>
)
