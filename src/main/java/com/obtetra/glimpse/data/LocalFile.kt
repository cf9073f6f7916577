package com.obtetra.glimpse.data

/** A file picked on the device to attach: its content uri, name, type and size. */
data class LocalFile(val uri: String, val name: String, val mime: String, val size: Long)
