/*
 * Returns the folder's display name from SafHelper, or null when the lookup throws an exception.
 */
package app.alrenix.ui.vox

import android.content.Context
import android.net.Uri

import app.alrenix.system.storage.SafHelper

internal fun safFolderName(context: Context, folder: Uri): String? =
    runCatching { SafHelper.getFolderDisplayNameOrNull(context, folder) }.getOrNull()
