/*
 * Immutable update details built by AppServiceClient.version from the server payload.
 */
package com.sydatix.com.cloud

data class AppVersionInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minimumVersionCode: Int,
    val downloadUrl: String,
    val releaseNotes: String
)
