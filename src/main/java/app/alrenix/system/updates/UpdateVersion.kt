/*
 * Decides whether a remote tag is newer by comparing its numeric dot-separated parts with the
 * installed version, left to right, then uses a hyphen suffix only to break a tie.
 */
package app.alrenix.system.updates

/** Compares AlreNix release version tags such as `v0.1.2`. */
object UpdateVersion {
  fun isNewer(remoteTag: String, installed: String): Boolean {
    val remote = parse(remoteTag) ?: return false
    val local = parse(installed) ?: return false

    // Missing parts count as zero, so v1.2 and 1.2.0 compare equal.
    for (index in 0 until maxOf(remote.size, local.size)) {
      val remotePart = remote.getOrElse(index) { 0 }
      val localPart = local.getOrElse(index) { 0 }
      if (remotePart != localPart) return remotePart > localPart
    }

    // With equal numbers, a plain tag beats an installed hyphenated one, so v1.0 over 1.0-beta is
    // newer.
    return !isTestBuild(remoteTag) && isTestBuild(installed)
  }

  private fun isTestBuild(raw: String): Boolean = raw.trim().contains('-')

  private fun parse(raw: String): List<Int>? {
    val normalized =
      raw.trim().removePrefix("v").removePrefix("V").substringBefore('-').ifEmpty { return null }
    return normalized
      .split('.')
      .map { it.toIntOrNull() ?: return null }
  }
}
