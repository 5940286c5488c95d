package com.telnotec.agnative

/** A chat-list entry: last message + unread count. */
data class ChatRow(
    val target: String,
    val name: String,
    val unread: Int,
    val lastFrom: String?,
    val lastText: String?,
    val lastTime: String?,
    val lastMine: Boolean,
    val room: Boolean
)
