// Stand-in for the TapTap SDK v4 signed-in account (the maker's SDK).
package com.taptap.sdk.login

class TapTapAccount(val accessToken: AccessToken)
