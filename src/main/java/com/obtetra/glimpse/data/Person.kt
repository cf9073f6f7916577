/*
 * Pairs a name with an email address for display.
 */
package com.obtetra.glimpse.data

data class Person(val name: String, val email: String) {
    val display: String get() = if (name.isBlank()) email else name
    /**
     * A blank name yields the bare email; otherwise it yields "name <email>".
     */
    override fun toString() = if (name.isBlank()) email else "$name <$email>"
}
