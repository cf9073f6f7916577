package com.obtetra.glimpse.data

/** A sent message being tracked, with its open counts and times. */
data class Tracked(
  val id: String,
  val subject: String,
  val to: String,
  val account: String,
  val sent: Long,
  val opens: Int,
  val maybe: Int,
  val lastOpen: Long,
  val firstOpen: Long,
  val tracking: Boolean,
  // Gmail message id, thread id and origin of the row; empty when not set.
  val gmailId: String = "",
  val threadId: String = "",
  val source: String = "",
)
