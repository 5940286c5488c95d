package com.telnotec.agnative

/** A space this server knows about + whether you're a member. */
data class DirectoryRoom(val target: String, val name: String, val people: Int, val topic: String, val joined: Boolean)
