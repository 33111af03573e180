/*
 * Orders pairs by their Long second value in ascending order and ignores the first element.
 */
package app.alrenix.panel

import java.util.Comparator

public class PanelSyncSelectInRangeComparator<T> : Comparator<Pair<T, Long>> {
    override fun compare(a: Pair<T, Long>, b: Pair<T, Long>) = a.second.compareTo(b.second)
}
