package app.alrenix.transcription

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.alrenix.summary.QuickSummaryWorker
import app.alrenix.summary.SummaryModel
import app.alrenix.summary.SummaryWorker
import app.alrenix.system.upgrade.LocalModelsRemoval
import app.alrenix.transcription.model.TranscriptionModel
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RetiredEnginesTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun work(): WorkManager {
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context, Configuration.Builder().setTaskExecutor(Executors.newSingleThreadExecutor()).build())
        }
        return WorkManager.getInstance(context)
    }

    private fun WorkManager.finish(id: UUID): WorkInfo {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = getWorkInfoById(id).get()!!
            if (info.state.isFinished) return info
            Thread.sleep(50)
        }
        error("work $id did not finish")
    }

    private fun later(): OneTimeWorkRequest = OneTimeWorkRequestBuilder<SummaryWorker>().setInitialDelay(1, TimeUnit.HOURS).build()

    @Test
    fun migrateRemovesTheModelsCancelsTheirWorkAndSetsManualMode() {
        val work = work()
        val models = File(context.filesDir, "models").apply { mkdirs() }
        File(models, SummaryModel.DEFAULT.fileName).writeBytes(ByteArray(1000))
        File(models, TranscriptionModel.WHISPER_SMALL.fileName).writeBytes(ByteArray(10))
        val prefs = context.getSharedPreferences("alrenix_prefs", 0)
        prefs.edit().putString("transcription_mode", "AFTER_CALL").commit()
        val summary = later()
        work.enqueueUniqueWork("cv_summary_now", ExistingWorkPolicy.REPLACE, summary).result.get()
        val download = later()
        work.enqueueUniqueWork("cv_model_download_${TranscriptionModel.WHISPER_SMALL.id}", ExistingWorkPolicy.REPLACE, download).result.get()

        LocalModelsRemoval.migrate(context)

        assertFalse(models.exists())
        assertEquals("MANUAL", prefs.getString("transcription_mode", null))
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(summary.id).get()!!.state)
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(download.id).get()!!.state)
    }

    @Test
    fun afterACallNothingIsQueuedWhileManualAndTheSummariesNeedATranscript() {
        val work = work()
        LocalModelsRemoval.migrate(context)

        TranscriptionScheduler.transcribeAfterCallIfEnabled(context, "call-1")

        assertTrue(work.getWorkInfosForUniqueWork("cv_transcription_now").get().isEmpty())
        // With the engines off the quick summary ends at once, even with nothing to summarise.
        val quick = OneTimeWorkRequestBuilder<QuickSummaryWorker>().build()
        work.enqueue(quick).result.get()
        assertEquals(WorkInfo.State.SUCCEEDED, work.finish(quick.id).state)
        val full = OneTimeWorkRequestBuilder<SummaryWorker>()
            .setInputData(workDataOf(SummaryWorker.KEY_DISPLAY_NAME to "call-1")).build()
        work.enqueue(full).result.get()
        assertEquals(WorkInfo.State.FAILED, work.finish(full.id).state)
    }

    @Test
    fun finishedTranscriptsShareOneNoticeAndAFailureHasItsOwn() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            announceTranscript(context, "call-1", TranscriptNotice.Outcome.Stored)
            announceTranscript(context, "call-2", TranscriptNotice.Outcome.Stored)
            announceTranscript(context, "call-3", TranscriptNotice.Outcome.Failed)
        }
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .map { "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
        assertEquals(setOf("Transcript ready: 2 transcripts ready", "Transcription failed: call-3"), posted.toSet())
    }
}
