package ca.ls3.support

/** A call offer: its link, whether it is a video call, and when it expires. */
data class CallInfo(val link: String, val video: Boolean, val expires: Long)
