package app.alrenix.ui.vox

import android.content.Context
import android.net.Uri

import app.alrenix.system.storage.SafHelper

// False when the folder is not valid or the check itself fails.
internal fun isFolderReachable(context: Context, folder: Uri): Boolean =
    runCatching { SafHelper.isFolderValid(context, folder) }.getOrDefault(false)
