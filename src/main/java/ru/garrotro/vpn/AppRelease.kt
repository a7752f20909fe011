/*
 * Immutable data class describing a published app release: version code and name, publish time,
 * address, sha256 string and notes.
 */
package ru.garrotro.vpn

data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val publishedAt: Long,
    val url: String,
    val sha256: String,
    val notes: String
)
