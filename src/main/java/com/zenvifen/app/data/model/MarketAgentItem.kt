/*
 * Holds one agent-market entry read by Gson and derives display-ready values from its nullable
 * fields; the has_add_flag value is also read from the alternate key hasAddFlag.
 */
package com.zenvifen.app.data.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * 智能体市场单项。
 * id 可能是字符串或数字，因此以 JsonElement 保存。
 */
data class MarketAgentItem(
    @SerializedName("id")
    val id: JsonElement? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("des")
    val des: String? = null,
    @SerializedName(value = "has_add_flag", alternate = ["hasAddFlag"])
    val hasAddFlag: Boolean? = null,
    @SerializedName("statement")
    val statement: String? = null,
    @SerializedName("type")
    val type: String? = null
) {
    /**
     * Normalizes id to a string: null gives empty, strings are trimmed, numbers use their number
     * text, and any other JSON uses its JSON form.
     */
    fun idString(): String = when {
        id == null -> ""
        id.isJsonPrimitive && id.asJsonPrimitive.isString -> id.asString.trim()
        id.isJsonPrimitive && id.asJsonPrimitive.isNumber -> id.asJsonPrimitive.asNumber.toString()
        else -> id.toString()
    }

    val displayName: String
        get() = name?.trim().orEmpty()

    /** 优先使用 des；为空时取 statement，超过 80 个字符则截断并加省略号。 */
    val displayDes: String
        get() {
            val d = des?.trim().orEmpty()
            if (d.isNotEmpty()) return d
            val s = statement?.trim().orEmpty()
            if (s.isEmpty()) return ""
            // For example, a 100-character statement yields its first 80 characters plus an
            // ellipsis.
            return if (s.length <= 80) s else s.take(80) + "…"
        }

    /**
     * A null flag counts as not added.
     */
    val isAdded: Boolean get() = hasAddFlag == true
}
