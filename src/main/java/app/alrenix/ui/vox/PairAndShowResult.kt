/*
 * Pairs using the code and writes the result into Compose state, choosing the wording by licence
 * status on success and using the error's own text on failure, then clears busy.
 */
package app.alrenix.ui.vox

import android.content.Context
import android.content.res.Resources

import androidx.compose.runtime.MutableState

import app.alrenix.R
import app.alrenix.panel.PanelSync

internal suspend fun pairAndShowResult(
    context: Context,
    code: String,
    resources: Resources,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val outcome = PanelSync.pair(context, code)
    message.value = when (outcome) {
        is PanelSync.PairOutcome.Paired -> resources.getString(
            if (outcome.licence.works) R.string.company_paired_licence else R.string.company_paired
        )
        is PanelSync.PairOutcome.Error -> outcome.message
    }
    busy.value = false
}
