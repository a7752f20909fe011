/*
 * CabinetException subtype thrown by account when the session itself is rejected.
 */
package ru.garrotro.vpn

class CabinetAuthException(message: String) : CabinetException(message)
