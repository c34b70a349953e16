package com.xd.sdk.account.entity

/**
 * Answer of /api/login/v1/syn: the session token of the current user for the game's server.
 */
class TapSessionToken(val sessionToken: String?)
