// Stand-in for the TapTap SDK v4 sign-in ways (the maker's SDK): through the TapTap client or
// through the web.
package com.taptap.sdk.login.impl.data.model

enum class LoginTypes {
    CLIENT, WEB
}
