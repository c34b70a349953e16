// Stand-in for the TapTap SDK v4 access token (the maker's SDK).
package com.taptap.sdk.login

class AccessToken(val kid: String, val macKey: String, val scopes: Set<String>)
