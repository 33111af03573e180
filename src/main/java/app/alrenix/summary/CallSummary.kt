/*
 * A call's summary: a headline, an overview and four lists. It is stored as JSON (toJson, and
 * fromJson for reading it back or taking it from the model's reply) and searched through
 * searchableText.
 */
package app.alrenix.summary

import org.json.JSONArray
import org.json.JSONObject

/** What a call was about. */
data class CallSummary(
    val headline: String,
    val overview: String,
    val actionItems: List<String>,
    val decisions: List<String>,
    val openQuestions: List<String>,
    val keyFacts: List<String>,
) {
    fun toJson(): String =
        JSONObject()
            .put("headline", headline)
            .put("overview", overview)
            .put("actionItems", JSONArray(actionItems))
            .put("decisions", JSONArray(decisions))
            .put("openQuestions", JSONArray(openQuestions))
            .put("keyFacts", JSONArray(keyFacts))
            .toString()

    /** Every text of the summary, one per line, for search. */
    fun searchableText(): String =
        (listOf(headline, overview) + actionItems + decisions + openQuestions + keyFacts)
            .filter { it.isNotBlank() }
            .joinToString("\n")

    companion object {
        /**
         * Reads the first JSON object in [text], so a model's reply may wrap it in other words.
         * Null when there is none, or it has neither a headline nor an overview.
         */
        fun fromJson(text: String): CallSummary? {
            val start = text.indexOf('{')
            val end = text.lastIndexOf('}')
            if (start < 0 || end <= start) return null
            val json = runCatching { JSONObject(text.substring(start, end + 1)) }.getOrNull() ?: return null
            fun list(key: String): List<String> {
                val array = json.optJSONArray(key) ?: return emptyList()
                return (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
            }
            val headline = json.optString("headline").trim()
            val overview = json.optString("overview").trim()
            if (headline.isEmpty() && overview.isEmpty()) return null
            return CallSummary(headline, overview, list("actionItems"), list("decisions"), list("openQuestions"), list("keyFacts"))
        }
    }
}
