/*
 * Immutable value for one send-as address; the signature defaults to empty when omitted.
 */
package com.obtetra.glimpse.data

data class SendAs(val email: String, val displayName: String, val isDefault: Boolean, val signature: String = "")
