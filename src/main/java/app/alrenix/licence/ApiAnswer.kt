package app.alrenix.licence

/** Réponse du serveur */
data class ApiAnswer(
    val status: ServerStatus,
    val token: String? = null,
    val message: String? = null,
    val untilMs: Long? = null,
    val retryAfterSec: Long? = null,
    val httpCode: Int = 0,
    val autoRenew: Boolean? = null,
)
