/*
 * Maps null fields to empty strings; roleLevel is not included.
 */
package com.xd.sdk.common.entities

fun RoleInfo.toQueryParameterMap(): Map<String, String> = mapOf(
  "roleId" to (roleId ?: ""),
  "roleName" to (roleName ?: ""),
  "serverId" to (serverId ?: ""),
  "extra" to (extra ?: ""),
)
