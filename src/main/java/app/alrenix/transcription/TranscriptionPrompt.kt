/*
 * Produces a prompt holding one name, or null. Contact names are filtered through a digit-count
 * test and a script test before a period is appended and the result is truncated.
 */
package app.alrenix.transcription

/**
 * Builds the Whisper `prompt` that biases a transcription toward the caller's
 * name. The prompt is a vocabulary hint carrying only that name; a phone
 * number is never used as a prompt. Pure logic, no Android dependencies, so
 * it stays unit-testable.
 */
object TranscriptionPrompt {
    /** Cap on the prompt's length in characters. */
    const val MAX_CHARS = 220

    /** Returns the contact's name followed by a period, capped at [MAX_CHARS],
        or null when there is no usable name: it is blank, digit-dominated (a
        phone number or sender ID), or has letters outside [language]'s script. */
    fun build(contactName: String?, language: String?): String? {
        val name = contactName?.trim()
            ?.takeIf { it.isNotEmpty() && !it.isPhoneNumber() && it.isWrittenIn(language) }
            ?: return null
        // The truncation counts the appended period, so a name longer than 219 characters loses
        // it.
        return "$name.".take(MAX_CHARS)
    }

    /** True when every letter of this string is in [language]'s script. Always
        true when [language] is null or the string has no letters. */
    private fun String.isWrittenIn(language: String?): Boolean {
        if (language == null) return true
        val script = LanguageScript.of(language)
        // Non-letters such as digits, spaces and punctuation are skipped. Each letter's Unicode
        // script must equal the one LanguageScript gives for the language.
        return codePoints().filter(Character::isLetter).allMatch {
            Character.UnicodeScript.of(it) == script
        }
    }

    /** True when at least half of the non-whitespace characters are digits. */
    private fun String.isPhoneNumber(): Boolean {
        val digits = count(Char::isDigit)
        val other = count { !it.isWhitespace() }
        // The digits are doubled rather than the count halved, so nothing rounds. "Bob 12" has five
        // non-whitespace characters and two digits, fewer than half, so it counts as a name. A name
        // without digits never counts as a number.
        return digits > 0 && digits * 2 >= other
    }
}
