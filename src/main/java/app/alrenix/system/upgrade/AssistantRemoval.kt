/*
 * Deletes the retired assistant's leftover files and preferences. Only when something was found
 * does it go on to drop its keystore entries, queued upload work and notification channel. Each of
 * those three steps runs in its own runCatching, so a failure in one does not stop the others.
 */
package app.alrenix.system.upgrade

import android.app.NotificationManager
import android.content.Context

import androidx.work.WorkManager

import app.alrenix.utils.AppLogger

import java.io.File
import java.security.KeyStore

/** Erases credentials and data left by the retired call assistant. */
object AssistantRemoval {
  private const val SESSION_ALIAS = "alrenix-assistant-session-v1"
  private const val KEY_ALIAS = "alrenix-gemini-key-v1"
  const val KEY_FILE = "gemini-api-key"
  const val SESSION_FILE = "assistant-session"
  const val PREFS = "assistant_v1"
  const val ANALYSIS_DIR = "analysis"
  private const val ANALYSIS_CHANNEL = "analysis"
  private const val UPLOAD_WORKER = "app.alrenix.assistant.analytics.AnalyticsUploadWorker"

  fun run(context: Context) {
    val app = context.applicationContext
    val filesRemoved = removeFiles(app.noBackupFilesDir)
    // The XML file is checked before deleting, so the flag records whether there was anything to
    // remove.
    val prefsRemoved = File(app.dataDir, "shared_prefs/$PREFS.xml").exists()
    if (prefsRemoved) app.deleteSharedPreferences(PREFS)
    // When nothing was found the run stops here, so later calls skip the keystore, WorkManager and
    // notification steps.
    if (!filesRemoved && !prefsRemoved) return

    runCatching {
      val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      store.deleteEntry(KEY_ALIAS)
      store.deleteEntry(SESSION_ALIAS)
    }
    runCatching { WorkManager.getInstance(app).cancelAllWorkByTag(UPLOAD_WORKER) }
    runCatching { app.getSystemService(NotificationManager::class.java)?.deleteNotificationChannel(ANALYSIS_CHANNEL) }
    AppLogger.i("CV:Upgrade", "Removed the retired call assistant's key and data")
  }

  /** Returns whether anything was removed. */
  internal fun removeFiles(noBackup: File): Boolean {
    var removed = false
    // The .tmp siblings are cleared along with the key and session files, and only regular files
    // that exist mark a removal.
    listOf(KEY_FILE, "$KEY_FILE.tmp", SESSION_FILE, "$SESSION_FILE.tmp").forEach { name ->
      File(noBackup, name).takeIf { it.isFile }?.let { it.delete(); removed = true }
    }
    val dir = File(noBackup, ANALYSIS_DIR)
    // The canonical paths require the analysis directory to resolve directly inside noBackup, so a
    // link pointing elsewhere is not recursively deleted.
    if (dir.isDirectory && dir.canonicalFile.parentFile == noBackup.canonicalFile) {
      dir.deleteRecursively()
      removed = true
    }
    return removed
  }
}
