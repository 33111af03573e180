package app.alrenix.ui.vox

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-Activity context; if the start
 * fails, for example when no app can open the URL, the error is swallowed and nothing happens.
 */
fun openUrl(context: Context, url: String) {
  runCatching {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }
}
