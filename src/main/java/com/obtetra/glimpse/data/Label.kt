package com.obtetra.glimpse.data

/** A Gmail label; type is "system" or "user", and the counts are filled by Gmail.label only. */
data class Label(
    val id: String,
    val name: String,
    val type: String,
    val unread: Int = 0,
    val total: Int = 0,
    val color: String? = null,
)
