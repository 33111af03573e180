/*
 * Maps arbitrary locale tags onto the fixed set of languages the app ships strings for, and reads
 * or writes the user's in-app choice through AppCompat's application-locale list. Every public
 * entry point first passes its input through of(), so legacy, regional or unknown codes reduce to
 * one supported bare code or English. current() and localized() combine three sources in priority
 * order: the in-process AppCompat list, then AppCompat's on-disk record (only before Android 13),
 * then a string resource. choose() writes the list, and chosen() and stored() read it back.
 */
package app.alrenix.i18n

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import app.alrenix.R
import java.io.File
import java.util.Locale

/**
 * The display language of the app's own UI strings. This only selects which `values-xx`
 * resource the UI resolves.
 */
object AppLanguage {

    /**
     * Stored codes are bare lowercase ISO codes, and of() only ever returns one of these
     * constants.
     */
    const val ENGLISH = "en"
    const val POLISH = "pl"
    const val CZECH = "cs"
    const val GERMAN = "de"
    const val SPANISH = "es"
    const val LITHUANIAN = "lt"
    const val DUTCH = "nl"
    const val NORWEGIAN = "nb" // Bokmål; legacy "no"/"nn" codes normalize here
    const val SLOVENIAN = "sl"
    const val PORTUGUESE = "pt"
    const val CHINESE = "zh"
    const val SLOVAK = "sk"
    const val UKRAINIAN = "uk"

    /** Every language the app ships a string bundle for. English is the default fallback. */
    val languages: List<String> =
        listOf(ENGLISH, POLISH, CZECH, GERMAN, SPANISH, LITHUANIAN, DUTCH, NORWEGIAN, PORTUGUESE,
            SLOVAK, SLOVENIAN, UKRAINIAN, CHINESE)

    /** The selectable choices: "" (system default) followed by every supported language. */
    val choices: List<String> = listOf("") + languages

    /** Normalizes a locale tag to a supported app language, defaulting to English. */
    fun of(language: String?): String {
        // Map the legacy "no"/"nn" codes to the Bokmål bundle.
        val base = language?.trim()?.substringBefore('-')?.substringBefore('_')?.lowercase()
        // Example: "nn-NO" trims to base "nn" and becomes NORWEGIAN, as does "no_NO".
        if (base == "no" || base == "nn") return NORWEGIAN
        // Null, blank or unsupported input falls to ENGLISH. For example, "fr-FR" gives "fr",
        // which is not in languages. The !! is only reached when the base matched a listed code,
        // which means it is non-null.
        return if (base in languages) base!! else ENGLISH
    }

    /**
     * The BCP-47 locale for UI formatting (dates, relative time, decimals), with the regional
     * variant pinned for each language.
     */
    fun uiLocale(language: String): Locale = Locale.forLanguageTag(
        when (val code = of(language)) {
            // The input is normalized first, so an unknown tag resolves here to English and gets
            // "en-US".
            CHINESE -> "zh-CN"
            POLISH -> "pl-PL"
            CZECH -> "cs-CZ"
            GERMAN -> "de-DE"
            SPANISH -> "es-ES"
            LITHUANIAN -> "lt-LT"
            DUTCH -> "nl-NL"
            NORWEGIAN -> "nb-NO"
            SLOVENIAN -> "sl-SI"
            // Portuguese formatting follows the Brazilian region, not Portugal.
            PORTUGUESE -> "pt-BR"
            SLOVAK -> "sk-SK"
            UKRAINIAN -> "uk-UA"
            else -> "en-US"
        }
    )

    /**
     * The BCP-47 tag for a stored code, for [LocaleListCompat.forLanguageTags]. Chinese is pinned
     * to `zh-CN`; every other language keeps its bare code.
     */
    fun localeTag(language: String): String {
        val code = of(language)
        // Only Chinese gains a region. For example, "pt-BR" normalizes to bare "pt".
        return if (code == CHINESE) "zh-CN" else code
    }

    /** String resource naming each language. */
    @StringRes
    fun nameRes(language: String): Int = when (of(language)) {
        // Because of() runs first, legacy "no" or "nn" pick the Norwegian name, and unknown codes
        // pick the English one.
        ENGLISH -> R.string.settings_app_language_english
        POLISH -> R.string.settings_app_language_polish
        CZECH -> R.string.settings_app_language_czech
        GERMAN -> R.string.settings_app_language_german
        SPANISH -> R.string.settings_app_language_spanish
        LITHUANIAN -> R.string.settings_app_language_lithuanian
        DUTCH -> R.string.settings_app_language_dutch
        NORWEGIAN -> R.string.settings_app_language_norwegian
        SLOVENIAN -> R.string.settings_app_language_slovenian
        PORTUGUESE -> R.string.settings_app_language_portuguese
        SLOVAK -> R.string.settings_app_language_slovak
        UKRAINIAN -> R.string.settings_app_language_ukrainian
        CHINESE -> R.string.settings_app_language_chinese
        else -> R.string.settings_app_language_english
    }

    /**
     * The language to treat as current: the in-process [chosen] value first, then (before
     * Android 13) the [stored] record, and finally the [R.string.app_ui_language] resource.
     */
    fun current(context: Context): String = chosen()
        .ifEmpty { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) stored(context) else "" }
        .ifEmpty { of(runCatching { context.getString(R.string.app_ui_language) }.getOrNull()) }

    /**
     * A context showing UI strings in the in-app-chosen language.
     *
     * On Android 13+ the context is returned untouched. On older releases, when a language is
     * chosen (in-process or in AppCompat's stored record), strings are resolved through a context
     * whose configuration carries that locale.
     */
    fun localized(context: Context): Context {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return context
        // The return inside the lambda exits localized itself, so no configuration copy is made
        // when nothing is chosen.
        val language = chosen().ifEmpty { stored(context) }.ifEmpty { return context }
        // The configuration is copied so that setting locales does not alter the caller's own
        // resources configuration.
        val config = Configuration(context.resources.configuration)
        config.setLocales(LocaleList.forLanguageTags(localeTag(language)))
        return context.createConfigurationContext(config)
    }

    /**
     * This is the file name, inside filesDir, that stored() parses.
     */
    private const val APPCOMPAT_LOCALES_RECORD =
        "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"
    /**
     * The pattern captures the quoted attribute value. An empty value still matches, with an empty
     * group.
     */
    private val STORED_TAG = Regex("""application_locales="([^"]*)"""")

    /**
     * The chosen language read straight from AppCompat's on-disk locales record, or "" when the
     * record is missing or unreadable.
     */
    internal fun stored(context: Context): String = runCatching {
        val file = File(context.filesDir, APPCOMPAT_LOCALES_RECORD)
        // A missing file returns "" directly, and any read or parse exception is mapped to "" by
        // getOrDefault.
        if (!file.isFile) return ""
        storedTag(file.readText())
    }.getOrDefault("")

    /**
     * The normalized language out of the record's `application_locales` attribute, or "" when
     * none is pinned. Only the first of several comma-separated tags is used.
     */
    internal fun storedTag(record: String): String {
        // Example: application_locales="de-DE,pl" captures "de-DE,pl", keeps "de-DE" and
        // normalizes it to "de".
        val tag = STORED_TAG.find(record)?.groupValues?.get(1).orEmpty()
        return if (tag.isBlank()) "" else of(tag.substringBefore(','))
    }

    /**
     * The language the user picked in-app (via [choose]), or empty for "Default (system language)".
     * Reads the AppCompat-managed application-locale list.
     */
    fun chosen(): String {
        val list = AppCompatDelegate.getApplicationLocales()
        // An empty list means no in-app pin, so the system language applies.
        if (list.isEmpty) return ""
        // Only the first locale counts. For example, "zh-CN" normalizes to "zh".
        return of(list[0]?.toLanguageTag())
    }

    /** Stores [language] via [AppCompatDelegate.setApplicationLocales]; empty = follow the system. */
    fun choose(language: String) {
        // Any non-empty input is normalized before storing, so an unsupported code is stored as
        // English rather than rejected.
        val locales = if (language.isEmpty()) LocaleListCompat.getEmptyLocaleList()
        else LocaleListCompat.forLanguageTags(localeTag(language))
        AppCompatDelegate.setApplicationLocales(locales)
    }

    /**
     * If [pinnedPolish] is set, stores an empty (system default) locale list and returns true;
     * returns false otherwise.
     */
    fun releaseOldPolishPin(pinnedPolish: Boolean): Boolean {
        // When the flag is false, nothing is written.
        if (!pinnedPolish) return false
        // This clears the whole application-locale list regardless of which language it currently
        // holds.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        return true
    }
}
