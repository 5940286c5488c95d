/*
 * Immutable snapshot of one call's state for the call screen. The defaults describe an unconnected
 * call, unmuted, with speaker off, front camera and empty ended text.
 */
package com.telnotec.agnative

data class CallUi(
    val id: String?,
    val name: String,
    val number: String,
    val outgoing: Boolean,
    val video: Boolean,
    val phase: CallPhase,
    val connectedAt: Long = 0L,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val ended: String = "",
    // Our own camera stream: whether the call offers video, the local camera is on,
    // and which camera (front/back) is in use.
    val withVideo: Boolean = false,
    val cameraOn: Boolean = false,
    val frontCamera: Boolean = true
)
