/*
 * Stores the signed-in user's token and profile, a one-shot WeChat login state, and a one-shot
 * flag for resuming video generation, all in one private SharedPreferences file. Every method
 * reopens that file by name, so callers share this state without holding any reference to it.
 * Writes use apply, so they reach disk later but later reads in the same process already see them.
 * The save and consume pairs are meant to be used in order: save before the round trip, then
 * consume once after it.
 */
package com.sydatix.com.cloud

import android.content.Context

object AuthSession {
    private const val PREFS = "user_auth"
    private const val ACCESS_TOKEN = "access_token"
    private const val USER_ID = "user_id"
    private const val NICKNAME = "nickname"
    private const val AVATAR_URL = "avatar_url"
    private const val WECHAT_STATE = "wechat_state"
    private const val RESUME_VIDEO_GENERATION = "resume_video_generation"

    /**
     * Logged in means only that a non-blank token is stored; the token is not checked with the
     * server here.
     */
    fun isLoggedIn(context: Context): Boolean = accessToken(context).isNotBlank()

    /**
     * Missing keys give an empty string rather than null, so callers never handle null.
     */
    fun accessToken(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ACCESS_TOKEN, "").orEmpty()

    fun nickname(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(NICKNAME, "").orEmpty()

    fun userId(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(USER_ID, "").orEmpty()

    fun saveLogin(
        context: Context,
        token: String,
        userId: String,
        nickname: String,
        avatarUrl: String,
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(ACCESS_TOKEN, token)
            .putString(USER_ID, userId)
            .putString(NICKNAME, nickname)
            .putString(AVATAR_URL, avatarUrl)
            .apply()
    }

    /**
     * Wipes every key in the file, including the WeChat state and the resume flag; clearLogin
     * keeps those two.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun clearLogin(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(ACCESS_TOKEN)
            .remove(USER_ID)
            .remove(NICKNAME)
            .remove(AVATAR_URL)
            .apply()
    }

    fun saveWechatState(context: Context, state: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(WECHAT_STATE, state)
            .apply()
    }

    /**
     * The saved state is removed before the comparison, so each saved value can match at most once
     * and a repeat call returns false. A missing or blank saved value never matches, even when the
     * argument is blank too.
     */
    fun consumeWechatState(context: Context, state: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString(WECHAT_STATE, null)
        prefs.edit().remove(WECHAT_STATE).apply()
        return !saved.isNullOrBlank() && saved == state
    }

    fun requestResumeVideoGeneration(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(RESUME_VIDEO_GENERATION, true)
            .apply()
    }

    fun cancelResumeVideoGeneration(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(RESUME_VIDEO_GENERATION)
            .apply()
    }

    /**
     * Reads and clears the flag in one call; when the flag is false, nothing is written.
     */
    fun consumeResumeVideoGeneration(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val value = prefs.getBoolean(RESUME_VIDEO_GENERATION, false)
        if (value) {
            prefs.edit().remove(RESUME_VIDEO_GENERATION).apply()
        }
        return value
    }
}
