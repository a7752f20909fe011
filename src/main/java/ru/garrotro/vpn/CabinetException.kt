/*
 * Base cabinet error carrying the server's or fallback text; open for subclassing.
 */
package ru.garrotro.vpn

open class CabinetException(message: String) : Exception(message)
