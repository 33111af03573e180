/*
 * Turns typed or pasted activation codes into at most twelve symbols from a restricted alphabet,
 * then reformats them for display, validation, extraction from pasted text and masking. Every
 * public function goes through symbols, so tolerance to case, separators, a VOX prefix and
 * look-alike letters is applied the same way everywhere.
 */
package app.alrenix.licence

/**
 * Le code d'activation AlreNix : VOX-XXXX-XXXX-XXXX, soit 12 symboles pris dans un
 * alphabet sans I/L/O/U.
 *
 * La saisie est tolérante : casse, tirets/espaces et préfixe VOX facultatif. I et L
 * deviennent 1, O devient 0. Le découpage en groupes n'importe pas : seule la longueur
 * compte (12 symboles après normalisation).
 */
object ActivationCode {
    const val SYMBOLS = 12
    const val PREFIX = "VOX-"
    /**
     * symbols maps I, L and O to digits before filtering against this alphabet, so they survive; U
     * has no mapping and is simply dropped.
     */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Symboles normalisés (majuscules, dans l'alphabet) — sans préfixe, ≤ [SYMBOLS] */
    fun symbols(raw: String): String = raw.uppercase()
        .filter { it.isLetterOrDigit() }
        .removePrefix("VOX")
        .map { c -> when (c) { 'I', 'L' -> '1'; 'O' -> '0'; else -> c } }
        .filter { it in ALPHABET }
        .joinToString("")
        .take(SYMBOLS)

    /** Corps avec tirets au fil de la frappe (les symboles sont déjà en majuscules) */
    fun formatBody(raw: String): String = symbols(raw).chunked(4).joinToString("-")

    /**
     * [formatBody] plus la position du curseur dans le texte formaté : on compte les
     * symboles avant le curseur, puis les tirets insérés avant eux.
     */
    fun formatBodyKeepingCursor(raw: String, cursor: Int): Pair<String, Int> {
        val formatted = formatBody(raw)
        // Only the text before the cursor is normalized, so separators and rejected characters are
        // not counted; for raw "abcde" with cursor 5 this gives 5 symbols.
        val symbolsBefore = symbols(raw.take(cursor.coerceIn(0, raw.length))).length
        // A dash comes before every fifth symbol, so n symbols have (n-1)/4 dashes before them; 5
        // symbols give 1 dash and cursor 6, right after E in "ABCD-E".
        val tiretsBefore = if (symbolsBefore == 0) 0 else (symbolsBefore - 1) / 4
        // The prefix alone can yield more symbols than the whole text: a partial "VO" is not
        // stripped while a full "VOX" is. The clamp keeps the cursor within the formatted text.
        return formatted to (symbolsBefore + tiretsBefore).coerceAtMost(formatted.length)
    }

    /** Code bien formé → "VOX-XXXX-XXXX-XXXX", ou null. */
    fun parse(raw: String): String? {
        val symbols = symbols(raw)
        // symbols already caps at twelve, so longer input is truncated and accepted; only shorter
        // input returns null.
        if (symbols.length != SYMBOLS) return null
        return PREFIX + symbols.chunked(4).joinToString("-")
    }

    // Code précédé de VOX (tirets/espaces libres), ou corps nu en trois groupes de 4
    // séparés par des tirets.
    private val PREFIXED = Regex(
        "(?i)\\bVOX[\\s-]*([0-9A-Za-z]{4})[\\s-]*([0-9A-Za-z]{4})[\\s-]*([0-9A-Za-z]{4})\\b"
    )
    /**
     * The lookarounds reject a match touching a letter, digit or dash, so part of a longer dashed
     * string is never taken.
     */
    private val DASHED =
        Regex("(?<![0-9A-Za-z-])([0-9A-Za-z]{4})-([0-9A-Za-z]{4})-([0-9A-Za-z]{4})(?![0-9A-Za-z-])")

    /**
     * Premier code d'activation plausible dans un texte collé.
     */
    fun findIn(text: CharSequence?): String? {
        // Seuls les 4000 premiers caractères sont examinés
        val window = text?.toString().orEmpty().take(4000)
        // Prefixed matches are tried before bare dashed ones. A candidate whose groups lose
        // symbols in parse, for example one containing U, returns null and the search moves on
        // lazily.
        return sequenceOf(PREFIXED, DASHED)
            .flatMap { it.findAll(window) }
            .mapNotNull { parse(it.groupValues.drop(1).joinToString("")) }
            .firstOrNull()
    }

    /** Forme masquée : VOX-XXXX-…-XXXX ; le code est rendu tel quel s'il a moins de 12 symboles */
    fun mask(code: String): String {
        val s = symbols(code)
        // VOX-ABCD-EFGH-JKMN becomes VOX-ABCD-…-JKMN; a short code is returned as given, not
        // normalized.
        return if (s.length < SYMBOLS) code else "$PREFIX${s.take(4)}-…-${s.takeLast(4)}"
    }
}
