package com.obtetra.glimpse.ui

import com.obtetra.glimpse.data.Label

/** Orders labels alphabetically by name, ignoring case. */
internal val LabelNameComparator = compareBy<Label> { it.name.lowercase() }
