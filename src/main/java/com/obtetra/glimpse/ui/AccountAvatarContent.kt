/*
 * Shows a 32 dp Avatar built from the account's display name, email and photo URL, or a plain
 * account icon when the account is null.
 */
package com.obtetra.glimpse.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.obtetra.glimpse.data.Account

internal class AccountAvatarContent(private val acc: Account?) {
    @Composable operator fun invoke() {
        if (acc != null) Avatar(acc.display, acc.email, 32.dp, acc.photoUrl)
        else Icon(GI.accountCircle, "Account")
    }
}
