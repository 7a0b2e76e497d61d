/*
 * Carries an address record whose fields fastjson maps to the JSON keys that each @JSONField
 * names.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

/**
 * Every property has a default, which gives the class a no-argument constructor.
 */
data class AddAddress(
    @JSONField(name = "id")
    var id: String="",
    @JSONField(name = "customId")
    var customId: Int=0,
    @JSONField(name = "addressName")
    var addressName: String="",
    @JSONField(name = "addressPhone")
    var addressPhone: String="",
    @JSONField(name = "gender")
    var gender: String="1",
    @JSONField(name = "isDefault")
    var isDefault: String="0"
)
