/*
 * Names the transcription languages for the pickers: the options in their order, each option's
 * label, and the option a stored setting pre-selects. Options are Whisper codes, with null for
 * auto-detect; their keys are TranscriptionLanguageChoice.encode'd.
 */
package app.alrenix.ui.common

import androidx.annotation.StringRes
import app.alrenix.R
import app.alrenix.i18n.AppLanguage
import app.alrenix.transcription.TranscriptionLanguageChoice
import java.text.Collator
import java.util.Locale

object TranscriptionLabels {
    /** Auto-detect, then every supported language. */
    val LANGUAGE_OPTIONS: List<String?> = listOf(null) + TranscriptionLanguageChoice.SUPPORTED

    /**
     * The key a picker opens on for [setting]: the setting's language, or the app language's when
     * nothing is stored. A stored language the picker does not offer opens on auto-detect.
     */
    fun preselectedLanguageKey(setting: String?): String {
        val language = TranscriptionLanguageChoice.fromSetting(setting) { Locale.getDefault().language }
        return TranscriptionLanguageChoice.encode(language?.takeIf { it in TranscriptionLanguageChoice.SUPPORTED })
    }

    /** The name of [option]; the app's own languages reuse their settings names. */
    @StringRes
    fun languageOf(option: String?): Int = when (option) {
        null -> R.string.transcription_language_auto
        "he" -> R.string.transcription_language_hebrew
        "ar" -> R.string.transcription_language_arabic
        "fr" -> R.string.transcription_language_french
        "hu" -> R.string.transcription_language_hungarian
        "it" -> R.string.transcription_language_italian
        "ru" -> R.string.transcription_language_russian
        "vi" -> R.string.transcription_language_vietnamese
        "el" -> R.string.transcription_language_greek
        else -> AppLanguage.nameRes(option)
    }

    /** Auto-detect first, then the languages by their label in the current locale's order. */
    fun sortLanguageOptions(options: List<Pair<String, String>>): List<Pair<String, String>> {
        val collator = Collator.getInstance()
        return options.sortedWith(
            compareBy<Pair<String, String>> { it.first != TranscriptionLanguageChoice.AUTO }
                .thenComparator { a, b -> collator.compare(a.second, b.second) },
        )
    }
}
