/*
 * Models one account's email, name and photo, with derived personal and display values.
 */
package com.obtetra.glimpse.data

data class Account(
    val email: String,
    val name: String = "",
    val photoUrl: String = ""
) {
    /** A personal Gmail/Google account. */
    val isPersonal: Boolean
        get() = email.endsWith("@gmail.com") || email.endsWith("@googlemail.com")

    val display: String get() = name.ifBlank { email.substringBefore('@') }
}
