/*
 * Signals a rejected token so the user can log in again.
 */
package com.sydatix.com.cloud

class LoginExpiredException : IllegalStateException("登录状态已过期，请重新微信登录")
