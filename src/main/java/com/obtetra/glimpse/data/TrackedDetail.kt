package com.obtetra.glimpse.data

/** A tracked message together with its individual open events. */
data class TrackedDetail(
  val item: Tracked,
  val opens: List<OpenEvent>,
)
