package com.obtetra.glimpse.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.obtetra.glimpse.data.TrackedDetail

/**
 * The LazyItemScope receiver means this card can only be placed inside a lazy list item;
 * TrackedDetailCard draws its contents.
 */
@Composable
internal fun LazyItemScope.TrackedItemCard(detail: TrackedDetail, ui: MailUi) {
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(3.dp),
    ) { TrackedDetailCard(detail, ui) }
}
