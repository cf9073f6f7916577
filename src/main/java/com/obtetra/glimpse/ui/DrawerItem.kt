package com.obtetra.glimpse.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A row in the navigation drawer. [countKey] names the unread counter that
 * badges the row, if any.
 */
data class DrawerItem(val folder: Folder, val icon: ImageVector, val countKey: String? = null)
