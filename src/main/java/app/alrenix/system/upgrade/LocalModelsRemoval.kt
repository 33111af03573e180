/*
 * Runs the upgrade cleanup in order: assistant data first, then manual transcription mode is
 * forced, leftover WorkManager jobs are cancelled, and the top-level files under filesDir/models
 * are deleted. A failure in the assistant step is only logged and does not stop the rest.
 */
package app.alrenix.system.upgrade

import android.content.Context

import androidx.work.WorkManager

import app.alrenix.data.AppPreferences
import app.alrenix.data.TranscriptionMode
import app.alrenix.summary.SummaryModel
import app.alrenix.transcription.model.TranscriptionModel
import app.alrenix.utils.AppLogger

import java.io.File

/** Cleans up the retired device-local speech models. */
object LocalModelsRemoval {
  // Local engines are always disabled.
  val localEnginesEnabled: Boolean
    get() = false

  /** One-shot, idempotent cleanup — never deletes recordings or transcripts. */
  fun migrate(context: Context) {
    // Wipe the retired call assistant first.
    runCatching { AssistantRemoval.run(context) }.onFailure {
      AppLogger.w("CV:Upgrade", "Assistant cleanup failed: ${it.javaClass.simpleName}")
    }

    // This is set before any early return, so the mode is manual even when there is no models
    // directory.
    AppPreferences(context).transcriptionMode = TranscriptionMode.MANUAL

    cancelLegacyWork(context)

    val canonicalFiles = context.filesDir.canonicalFile
    val modelsDir = File(canonicalFiles, "models")
    // Containment guard: only delete a `models` directory that sits directly under filesDir.
    if (!modelsDir.exists() || modelsDir.canonicalFile.parentFile != canonicalFiles) return
    // Only top-level files are deleted, and a file's length is added only if its delete succeeded.
    val freed =
      modelsDir.listFiles()?.filter { it.isFile }?.sumOf { file ->
        file.length().takeIf { file.delete() } ?: 0L
      } ?: 0L
    // Deleting a directory fails while subdirectories or undeleted files remain in it.
    modelsDir.delete()
    AppLogger.i("CV:Upgrade", "Removed $freed bytes of retired local models")
  }

  /**
   * Cancels the work left behind by the retired local engines: the legacy unique jobs, and the
   * model downloads both by unique name and by tag.
   */
  fun cancelLegacyWork(context: Context) {
    val manager = WorkManager.getInstance(context)
    listOf("cv_transcription_sweep", "cv_transcription_now", "cv_summary_now")
      .forEach(manager::cancelUniqueWork)
    val engineIds =
      TranscriptionModel.entries.map { it.id } + SummaryModel.entries.map { it.id }
    engineIds.forEach { id ->
      manager.cancelUniqueWork("cv_model_download_$id")
      manager.cancelAllWorkByTag("cv_model_download_$id")
    }
  }
}
