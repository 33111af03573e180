/*
 * Decides whether this device must activate the company code and, if so, calls the licence
 * activation, recording each failed attempt's time and problem in the preferences. ensure runs
 * under a Mutex held in the companion, so calls from every instance in the process take turns. The
 * steps run in a fixed order: validate the code, compare it with the current licence, check the
 * cooldown unless forced, then activate. A missing, already-active or newly activated code clears
 * the stored attempt, while failures store it so attemptDue can enforce the wait.
 */
package app.alrenix.panel

import app.alrenix.licence.ActivationCode
import app.alrenix.licence.ActivationResult
import app.alrenix.licence.LicenceStatus
import app.alrenix.licence.ServerStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps this device licenced on the company's code: activates it when needed, waiting a
 * cooldown after a failed attempt before trying again.
 */
class CompanyLicence(
    private val prefs: PanelPreferences,
    private val licence: LicenceActivation,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    enum class Outcome {
        /** No usable company code. Nothing to do. */
        NO_CODE,

        /** This device already carries exactly this code. */
        ALREADY_ACTIVE,

        /** The code was activated just now. */
        ACTIVATED,

        /** The attempt failed; the next one waits for the cooldown. */
        FAILED,

        /** Not now. The retry is due again later, after the cooldown. */
        WAITING,
    }

    /** Attempts activation of [rawCode]; calls are serialised by a process-wide lock. */
    suspend fun ensure(rawCode: String?, force: Boolean = false): Outcome {
        return gate.withLock {
            val code = usableCode(rawCode) ?: run {
                prefs.clearLicenceAttempt()
                return Outcome.NO_CODE
            }
            if (!needsActivation(code, licence.current())) {
                prefs.clearLicenceAttempt()
                return Outcome.ALREADY_ACTIVE
            }

            val now = clock()
            // force skips only the cooldown, because invalid or already-active codes have returned
            // by this point.
            if (!force && !attemptDue(prefs.licenceTriedAt, prefs.licenceProblem, now)) return Outcome.WAITING

            // Any exception from the activation counts as a network problem; cancellation still propagates.
            val result = try {
                licence.activate(code)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: run {
                prefs.noteLicenceAttempt(now, LicenceProblem.NETWORK)
                return Outcome.FAILED
            }

            return when (result) {
                is ActivationResult.Activated -> {
                    prefs.clearLicenceAttempt()
                    Outcome.ACTIVATED
                }

                is ActivationResult.Refused -> {
                    prefs.noteLicenceAttempt(now, problemFor(result.reason))
                    Outcome.FAILED
                }

                // A malformed code is recorded as refused and waits the six-hour cooldown.
                ActivationResult.BadFormat -> {
                    prefs.noteLicenceAttempt(now, LicenceProblem.REFUSED)
                    Outcome.FAILED
                }
            }
        }
    }

    companion object {
        private val gate = Mutex()

        /**
         * A code is VOX- followed by three groups of four digits or capital letters in which I, L,
         * O and U never appear, and usableCode trims and uppercases the input first, so null input
         * becomes an empty string that fails the match.
         */
        private val CODE = Regex("VOX-[0-9A-HJKMNP-TV-Z]{4}-[0-9A-HJKMNP-TV-Z]{4}-[0-9A-HJKMNP-TV-Z]{4}")

        /** Returns the normalised code, or null when it is missing or malformed. */
        fun usableCode(raw: String?): String? =
            raw?.trim()?.uppercase().orEmpty()
                .takeIf { it.matches(CODE) }
                ?.let(ActivationCode::parse)

        /**
         * Only an Active or Lifetime licence carrying the same code makes activation unnecessary,
         * and any other status or a different code needs it.
         */
        fun needsActivation(code: String, current: LicenceStatus): Boolean = when (current) {
            is LicenceStatus.Active -> current.code != code
            is LicenceStatus.Lifetime -> current.code != code
            else -> true
        }

        /** Transient server conditions are retried at the shorter network pace. */
        fun problemFor(reason: ServerStatus): LicenceProblem = when (reason) {
            // These reasons are retried after 15 minutes, while every other server status waits
            // six hours.
            ServerStatus.NETWORK,
            ServerStatus.SERVER_ERROR,
            ServerStatus.LICENSING_NOT_CONFIGURED,
            ServerStatus.TOO_MANY_ATTEMPTS,
            ServerStatus.UNKNOWN,
            -> LicenceProblem.NETWORK

            else -> LicenceProblem.REFUSED
        }

        /** Wait after a network problem before the next attempt. */
        const val RETRY_NETWORK_MS = 15 * 60 * 1000L

        /** Wait after a refusal before the next attempt. */
        const val RETRY_REFUSED_MS = 6 * 60 * 60 * 1000L

        /** Whether the next attempt is due; the cooldown is measured from the last try. */
        fun attemptDue(triedAt: Long, problem: LicenceProblem?, now: Long): Boolean {
            // With no recorded time, no recorded problem, or a clock now earlier than the last
            // try, the attempt is due at once.
            if (triedAt <= 0L || problem == null || now < triedAt) return true
            // For example, after a network problem tried at 1,000,000 ms the next attempt is due
            // from 1,900,000 ms, and after a refusal from 22,600,000 ms.
            return now - triedAt >= if (problem == LicenceProblem.NETWORK) RETRY_NETWORK_MS else RETRY_REFUSED_MS
        }
    }
}
