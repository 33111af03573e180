package app.alrenix.licence

/**
 * The network seam between the licence logic and the server. [LicenceApi] is
 * the real implementation.
 */
interface LicenceClient {
    fun trial(device: String, appVersion: String): ApiAnswer
    fun activate(code: String, device: String, model: String, appVersion: String): ApiAnswer
    fun refresh(code: String, device: String, appVersion: String): ApiAnswer
}
