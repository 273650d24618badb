/*
 * Groups an access token with a user id, a nickname and an avatar URL.
 */
package com.sydatix.com.cloud

data class LoginResult(
    val accessToken: String,
    val userId: String,
    val nickname: String,
    val avatarUrl: String
)
