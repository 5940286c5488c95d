/*
 * Stages of a call, from setup through ringing and connecting to ended.
 */
package com.telnotec.agnative

enum class CallPhase { Incoming, Calling, Ringing, Connecting, Connected, Ended }
