package com.obtetra.glimpse.ui

// ─── Cartelle ────────────────────────────────────────────────────

data class Folder(
    val labelId: String?,
    val title: String,
    val query: String? = null,
    val key: String = labelId ?: ("q:" + (query ?: "all"))
)
