/*
 * Lists the single downloadable summary model as an enum whose entries supply the
 * DownloadableModel fields plus a memory budget, with lookup by id.
 */
package app.alrenix.summary

import app.alrenix.transcription.model.DownloadableModel

/**
 * The summary model AlreNix ships.
 */
enum class SummaryModel(
    override val id: String,
    override val fileName: String,
    override val url: String,
    override val sha256: String,
    override val sizeBytes: Long,
    /**
     * The peak working set to budget for, not the file size.
     */
    val peakMemoryBytes: Long,
) : DownloadableModel {
    GEMMA_4_E2B_QAT_Q4_K_XL(
        id = "gemma-4-e2b-it-qat-q4_k_xl",
        fileName = "gemma-4-E2B-it-qat-UD-Q4_K_XL.gguf",
        url = "https://huggingface.co/unsloth/gemma-4-E2B-it-qat-GGUF/resolve/main/gemma-4-E2B-it-qat-UD-Q4_K_XL.gguf",
        sha256 = "e531007218dfab990486a5de7676a6932d6ea8dea233d1f698d7c21cf8a16889",
        sizeBytes = 2_620_370_976L,
        peakMemoryBytes = 3_500_000_000L,
    );

    companion object {
        /**
         * This is the only entry, so every lookup that succeeds also returns DEFAULT.
         */
        val DEFAULT: SummaryModel = GEMMA_4_E2B_QAT_Q4_K_XL

        /**
         * Matches the id exactly; a null or unknown id gives null, not DEFAULT, so callers must
         * pick the fallback themselves.
         */
        fun fromId(id: String?): SummaryModel? = entries.firstOrNull { it.id == id }
    }
}
