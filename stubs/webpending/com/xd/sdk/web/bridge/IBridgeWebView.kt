// Placeholder for com.xd.sdk.web.bridge.IBridgeWebView, a type of the web module's JavaScript
// bridge (not written yet); it lets the account module's web function compile. Delete with this
// folder when the web module comes into the build.
package com.xd.sdk.web.bridge

interface IBridgeWebView
