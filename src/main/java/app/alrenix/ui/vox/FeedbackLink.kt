/*
 * Builds the feedback address from a string resource plus a fixed version string and hands the
 * result to openUrl.
 */
package app.alrenix.ui.vox

import android.content.Context

import app.alrenix.BuildConfig
import app.alrenix.R

import java.net.URLEncoder

// Builds and opens the feedback URL; the base address comes from a string resource.
object FeedbackLink {
    // Appends the source and the URL-encoded version as query parameters, using '&' when the
    // base already carries a query.
    fun url(base: String, version: String): String {
        // Only the presence of '?' is checked, so a base like a/b gets ?src=app while a/b?x=1 gets
        // &src=app.
        val divider = if (base.contains('?')) '&' else '?'
        return "$base${divider}src=app&v=${URLEncoder.encode(version, "UTF-8")}"
    }

    fun url(context: Context): String =
        url(context.getString(R.string.feedback_url), BuildConfig.VERSION_NAME)

    fun open(context: Context) {
        openUrl(context, url(context))
    }
}
