/*
 * The conversation on screen, as AppState builds it from the core's one-conversation reply (query
 * 2): who is in it and its messages, oldest first. AppState replaces the whole object on every
 * pull, so Compose readers of AppState.open recompose.
 */
package com.telnotec.agnative

/**
 * target is what the core knows the conversation by ("#welcome" for a room, the other member's
 * nick for a private chat); name is what the screens show. people holds nicks; for a private chat
 * it can be empty.
 */
data class OpenConversation(
    val target: String,
    val name: String,
    val topic: String,
    val room: Boolean,
    val people: List<String>,
    val messages: List<ShownMessage>,
)
