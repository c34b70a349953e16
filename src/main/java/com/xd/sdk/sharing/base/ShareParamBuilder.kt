/*
 * Builder contract that can seed itself from an existing parameter model.
 */
package com.xd.sdk.sharing.base

interface ShareParamBuilder<MODEL : ISharePlatformParam, BUILDER : ShareParamBuilder<MODEL, BUILDER>> : ShareBuilder<MODEL, BUILDER> {
    fun readFrom(model: MODEL?): BUILDER
}
