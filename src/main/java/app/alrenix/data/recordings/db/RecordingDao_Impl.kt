/*
 * Reads and writes the recordings table of RecordingDatabase, implementing RecordingDao in the
 * shape Room's code generator gives a DAO. Whole rows go in through one insert adapter (OR
 * REPLACE, so a row with the same name is overwritten); reads prepare SQL on the connection that
 * performSuspending supplies, map each row into a RecordingEntry and close the statement in a
 * finally block.
 */
package app.alrenix.data.recordings.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("LocalVariableName")
public class RecordingDao_Impl(
    db: RoomDatabase,
) : RecordingDao {
  private val __db: RoomDatabase = db

  private val __insertAdapterOfRecordingEntry: EntityInsertAdapter<RecordingEntry> = object : EntityInsertAdapter<RecordingEntry>() {
    // The six placeholders follow this column list.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recordings` (`displayName`,`localUri`,`driveUri`,`sizeBytes`,`lastModified`,`durationSeconds`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RecordingEntry) {
      statement.bindText(1, entity.displayName)
      // Nullable fields bind an explicit NULL, so a reused statement keeps no earlier value.
      entity.localUri?.let { statement.bindText(2, it) } ?: statement.bindNull(2)
      entity.driveUri?.let { statement.bindText(3, it) } ?: statement.bindNull(3)
      entity.sizeBytes?.let { statement.bindLong(4, it) } ?: statement.bindNull(4)
      statement.bindLong(5, entity.lastModified)
      entity.durationSeconds?.let { statement.bindLong(6, it) } ?: statement.bindNull(6)
    }
  }

  public override suspend fun all(): List<RecordingEntry> =
      __queryEntries("SELECT * FROM recordings ORDER BY lastModified DESC") {}

  public override suspend fun count(): Int = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM recordings")
    try {
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun findByName(displayName: String): RecordingEntry? =
      __queryEntries("SELECT * FROM recordings WHERE displayName = ? LIMIT 1") { it.bindText(1, displayName) }.firstOrNull()

  public override suspend fun upsert(entry: RecordingEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecordingEntry.insert(_connection, entry)
  }

  public override suspend fun setDuration(displayName: String, seconds: Long): Unit =
      __execute("UPDATE recordings SET durationSeconds = ? WHERE displayName = ?") {
        it.bindLong(1, seconds)
        it.bindText(2, displayName)
      }

  public override suspend fun deleteByName(displayName: String): Unit =
      __execute("DELETE FROM recordings WHERE displayName = ?") { it.bindText(1, displayName) }

  // ?1 is the one uri parameter, used at each of its four places.
  public override suspend fun dropCopy(uri: String): Unit =
      __execute("UPDATE recordings SET localUri = CASE WHEN localUri = ?1 THEN NULL ELSE localUri END, driveUri = CASE WHEN driveUri = ?1 THEN NULL ELSE driveUri END WHERE localUri = ?1 OR driveUri = ?1") {
        it.bindText(1, uri)
      }

  public override suspend fun deleteWithoutCopies(): Unit =
      __execute("DELETE FROM recordings WHERE localUri IS NULL AND driveUri IS NULL") {}

  /** Runs one write statement in a write transaction; it returns no rows. */
  private suspend fun __execute(_sql: String, bind: (SQLiteStatement) -> Unit): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /** Runs one read of whole rows. Columns are found by name, so the order of SELECT * does not matter. */
  private suspend fun __queryEntries(_sql: String, bind: (SQLiteStatement) -> Unit): List<RecordingEntry> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
      val _columnIndexOfDriveUri: Int = getColumnIndexOrThrow(_stmt, "driveUri")
      val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
      val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
      val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
      val _result: MutableList<RecordingEntry> = mutableListOf()
      while (_stmt.step()) {
        _result.add(RecordingEntry(
          displayName = _stmt.getText(_columnIndexOfDisplayName),
          localUri = if (_stmt.isNull(_columnIndexOfLocalUri)) null else _stmt.getText(_columnIndexOfLocalUri),
          driveUri = if (_stmt.isNull(_columnIndexOfDriveUri)) null else _stmt.getText(_columnIndexOfDriveUri),
          sizeBytes = if (_stmt.isNull(_columnIndexOfSizeBytes)) null else _stmt.getLong(_columnIndexOfSizeBytes),
          lastModified = _stmt.getLong(_columnIndexOfLastModified),
          durationSeconds = if (_stmt.isNull(_columnIndexOfDurationSeconds)) null else _stmt.getLong(_columnIndexOfDurationSeconds),
        ))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
