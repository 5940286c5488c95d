package com.telnotec.agnative

// A message as the UI shows it.
data class ShownMessage(
    val id: String?,
    val time: String,
    val from: String,
    val text: String,
    val mine: Boolean,
    val action: Boolean,
)
