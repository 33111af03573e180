/*
 * Reads the merge_parts table of RecordingDatabase, implementing MergePartDao in the shape Room's
 * code generator gives a DAO.
 */
package app.alrenix.data.recordings.db

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("LocalVariableName")
public class MergePartDao_Impl(
    db: RoomDatabase,
) : MergePartDao {
  private val __db: RoomDatabase = db

  /**
   * The query runs read-only and outside a transaction. DISTINCT lists a merged name once however
   * many parts point at it, and an empty table gives an empty list.
   */
  public override suspend fun allMergedNames(): List<String> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT DISTINCT mergedName FROM merge_parts")
    try {
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) _result.add(_stmt.getText(0))
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
