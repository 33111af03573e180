package app.alrenix.server.speakers

/** Where a speaker turn was heard: the recording's left (A) or right (B) channel, or both alike. */
enum class SpeakerChannel { A, B, MIXED }
