/*
 * An Exception subclass that only carries a message string.
 */
package com.obtetra.glimpse.ui

class AuthException(msg: String) : Exception(msg)
