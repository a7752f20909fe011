/*
 * Declares four named update states; no behavior is attached here.
 */
package ru.garrotro.vpn

enum class UpdatePlan {
    None,
    Holding,
    NeedPermission,
    Install,
}
