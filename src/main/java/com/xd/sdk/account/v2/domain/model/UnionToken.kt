package com.xd.sdk.account.v2.domain.model

/**
 * A login or bind credential of the v2 flows, sent as JSON by its own class's fields.
 */
interface UnionToken {
    val type: Int
}
