/*
 * Keeps the licence record as a sealed file: loading opens and parses the blob, and saving writes
 * a temporary file that is then renamed into place. When a load fails, a sidecar file records when
 * the failure started, and the error is rethrown until the patience window has passed. After that,
 * both files are deleted and an empty record is returned. Any successful load clears the sidecar.
 */
package app.alrenix.licence

import android.content.Context
import java.io.File

/**
 * The licence record, sealed on the device in noBackupFilesDir.
 *
 * A licence blob that cannot be read only counts as lost once it has stayed unreadable for
 * [UNREADABLE_PATIENCE_MS]; until then loading fails with the original error.
 */
class LicenceStore internal constructor(
    private val file: File,
    private val box: SecretBox,
    private val clock: () -> Long = System::currentTimeMillis,
) : LicenceStorage {
    private val unreadableSince: File = File(file.parentFile, file.name + ".unreadable")

    override fun load(): LicenceRecord {
        // A missing or zero-length file yields a fresh record without touching the sidecar.
        if (!exists()) return LicenceRecord()
        val record = try {
            LicenceRecord.fromJson(String(box.open(file.readBytes())))
        } catch (e: Exception) {
            if (!outOfPatience()) throw e
            // unreadable for too long: treat it like the "no record" case
            file.delete()
            unreadableSince.delete()
            return LicenceRecord()
        }
        if (unreadableSince.exists()) unreadableSince.delete()
        return record
    }

    private fun outOfPatience(): Boolean {
        val now = clock()
        // A missing or unparsable sidecar gives null, which starts a new window.
        val since = runCatching { unreadableSince.readText().trim().toLong() }.getOrNull()
        if (since == null || since > now) {
            runCatching { unreadableSince.writeText(now.toString()) } // a clock jump just restarts the window
            return false
        }
        // Example: a sidecar holding 1000 with now equal to 1000 + 604800000 is exactly at the
        // limit, so this returns true.
        return now - since >= UNREADABLE_PATIENCE_MS
    }

    override fun save(record: LicenceRecord) {
        val blob = box.seal(record.toJson().toByteArray()) // key first, then anything on disk
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(blob)
        // When the first rename fails, the old file is deleted and the rename is retried once; a
        // second failure throws IllegalStateException through check.
        if (!tmp.renameTo(file)) {
            file.delete()
            check(tmp.renameTo(file)) { "cannot write the licence record" }
        }
    }

    fun exists(): Boolean = file.isFile && file.length() > 0

    companion object {
        const val FILE_NAME = "licence-state"
        private const val KEY_ALIAS = "alrenix-licence-v1"

        /** Seven days. */
        const val UNREADABLE_PATIENCE_MS: Long = 7L * 24 * 60 * 60 * 1000

        fun forApp(context: Context): LicenceStore =
            LicenceStore(
                File(context.applicationContext.noBackupFilesDir, FILE_NAME),
                KeystoreSecretBox(KEY_ALIAS),
            )
    }
}
