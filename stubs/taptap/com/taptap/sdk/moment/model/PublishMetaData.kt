// Stand-in for the TapTap SDK v4 moment post (the maker's SDK): the engine's JSON is read into it
// with Gson; the project reads none of its fields.
package com.taptap.sdk.moment.model

class PublishMetaData
