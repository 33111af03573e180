/*
 * Holds one diagnostic result as a title, detail and status, plus an optional labelled fix that
 * runs with a Context.
 */
package app.alrenix.ui.vox

import android.content.Context

internal data class DiagCheck(
    val title: String,
    val detail: String,
    val status: CheckStatus,
    /** Optional in-app remediation. */
    val fixLabel: String? = null,
    val fix: ((Context) -> Unit)? = null,
)
