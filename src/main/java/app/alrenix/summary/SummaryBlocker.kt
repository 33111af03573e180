package app.alrenix.summary

/** A reason that blocks summarising. */
enum class SummaryBlocker { NO_TRANSCRIPT, TRANSCRIPT_UNFINISHED, TRANSCRIPT_EMPTY, MODEL_MISSING, TRANSCRIBING, SUMMARISING }
