package app.alrenix.services.recording

/** When to ask the daemon again for an app call's caller name: offsets (ms) from the recording's start. */
object VoipLateCaller {
    val RETRY_DELAYS_MS: List<Long> = listOf(3_000L, 8_000L, 15_000L, 30_000L)
}
