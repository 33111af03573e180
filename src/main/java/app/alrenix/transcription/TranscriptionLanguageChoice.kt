/*
 * Turns language tags, stored per-recording settings and picker choices into Whisper language
 * codes, with null meaning auto-detect. Every entry point goes through canonical, and most then
 * check the result against SUPPORTED. defaultFor and fromSetting supply the pre-selection, encode
 * and fromSetting convert to and from the stored mode, and resolve lets a fresh picker choice
 * override the setting.
 */
package app.alrenix.transcription

import java.util.Locale

/**
 * How a recording's transcription language is chosen.
 *
 * Whisper supports a fixed set of languages, and the stored setting uses an
 * explicit `"auto"` sentinel for auto-detection. A language is pre-selected in
 * the tagging UI and the user may choose another one.
 *
 * Pure logic with no Android dependencies so it stays unit-testable.
 */
object TranscriptionLanguageChoice {
    /** Pseudo-code for the "Auto detect" choice in the tagging language picker.
     *  Not a real Whisper language; maps to a null (auto) transcription request. */
    const val AUTO = "auto"

    /** Fallback when the app language isn't supported. */
    const val FALLBACK_LANGUAGE = "pl"

    /** Whisper language codes the app exposes for selection. */
    val SUPPORTED = listOf(
        "he", "en", "ar", "zh", "fr", "de", "hu", "it", "pl", "pt", "ru", "es",
        "vi", "el", "nl", "cs", "sk", "sl", "no", "uk", "lt",
    )

    /**
     * Older ISO 639 codes that can still appear as a locale language. "in" and "ji" map to codes
     * absent from SUPPORTED, so those locales still end up as auto or the fallback.
     */
    private val LEGACY_LANGUAGE_CODES = mapOf(
        "iw" to "he",
        "in" to "id",
        "ji" to "yi",
    )

    private val WHISPER_ALIASES = mapOf(
        "nb" to "no", // Norwegian Bokmål -> Whisper Norwegian
        "nn" to "no", // Norwegian Nynorsk -> Whisper Norwegian
    )

    /** Normalizes a language tag or locale language to the code Whisper uses. */
    fun canonical(code: String): String {
        // Keeps only the primary subtag, whether it is separated by a hyphen or an underscore.
        // "nb-NO" becomes "nb" and then the alias gives "no"; "pt_BR" becomes "pt". Unknown codes
        // pass through lowercased and unchecked.
        val primary = code.trim().substringBefore('-').substringBefore('_').lowercase()
        return LEGACY_LANGUAGE_CODES[primary] ?: WHISPER_ALIASES[primary] ?: primary
    }

    /** The language of [locale], if Whisper supports it, else null (auto). */
    fun defaultLanguage(locale: Locale = Locale.getDefault()): String? {
        val language = canonical(locale.language)
        return if (language in SUPPORTED) language else null
    }

    /**
     * The default pre-selected language for the tagging UI: [appLanguage] when
     * Whisper supports it, otherwise [FALLBACK_LANGUAGE]. Never returns [AUTO].
     */
    fun defaultFor(appLanguage: String?): String {
        val lang = appLanguage?.let { canonical(it) }
        return if (lang != null && lang in SUPPORTED) lang else FALLBACK_LANGUAGE
    }

    /**
     * Maps a recording's stored mode to a language: null = the app-language
     * default, [AUTO] = null (auto-detect), else the canonical language code.
     */
    fun fromSetting(stored: String?, appLanguage: () -> String): String? =
        when (stored) {
            // The app-language supplier is invoked only here, when the recording has no stored
            // mode.
            null -> defaultFor(appLanguage())
            AUTO -> null
            else -> canonical(stored)
        }

    /** Encodes a language as the stored mode; null (auto-detect) becomes [AUTO]. */
    fun encode(language: String?): String = language ?: AUTO

    /**
     * Resolves the language to use for a transcription, in precedence order:
     *  1. A language the user just picked in the tagging UI: [AUTO] means
     *     auto-detect (null), a supported language is used as is.
     *  2. Otherwise [setting].
     */
    fun resolve(chosen: String?, setting: String?): String? = when {
        chosen == AUTO -> null
        // A pick that canonicalizes to an unsupported code falls through to the setting, as does
        // no pick at all. AUTO is matched before canonicalizing, so it never reaches this check.
        chosen != null && canonical(chosen) in SUPPORTED -> canonical(chosen)
        else -> setting
    }
}
