/*
 * Reads and writes transcripts and their segments, implementing TranscriptDao. Reads prepare SQL on
 * a connection supplied by performSuspending, map each row field by field, and always close the
 * statement in a finally block. The state enum is stored as its name text.
 */
package app.alrenix.data.transcripts.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class TranscriptDao_Impl(
    db: RoomDatabase,
) : TranscriptDao {
  private val __db: RoomDatabase = db

  /**
   * OR REPLACE overwrites any transcript row stored earlier under the same displayName.
   */
  private val __insertAdapterOfTranscriptEntry: EntityInsertAdapter<TranscriptEntry> = object : EntityInsertAdapter<TranscriptEntry>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `transcripts` (`displayName`,`state`,`modelId`,`language`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TranscriptEntry) {
      statement.bindText(1, entity.displayName)
      // The state is stored as the enum constant's name. Renaming a constant makes existing rows
      // fail in __TranscriptState_stringToEnum when they are read.
      statement.bindText(2, entity.state.name)
      statement.bindText(3, entity.modelId)
      // A null language binds an explicit NULL.
      entity.language?.let { statement.bindText(4, it) } ?: statement.bindNull(4)
    }
  }

  private val __insertAdapterOfTranscriptSegmentEntry: EntityInsertAdapter<TranscriptSegmentEntry> = object : EntityInsertAdapter<TranscriptSegmentEntry>() {
    // OR REPLACE replaces any segment row that conflicts on the table's key.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `transcript_segments` (`displayName`,`position`,`text`,`speaker`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TranscriptSegmentEntry) {
      statement.bindText(1, entity.displayName)
      // The Int position is widened to Long for SQLite and narrowed again with toInt when read
      // back.
      statement.bindLong(2, entity.position.toLong())
      statement.bindText(3, entity.text)
      entity.speaker?.let { statement.bindText(4, it) } ?: statement.bindNull(4)
    }
  }

  /**
   * LIMIT 1 together with a single step returns the first matching row, or null when there is
   * none.
   */
  public override suspend fun findTranscript(displayName: String): TranscriptEntry? {
    val _sql: String = "SELECT * FROM transcripts WHERE displayName = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, displayName)
        // Columns are located by name, so the column order of SELECT * does not matter.
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _result: TranscriptEntry?
        if (_stmt.step()) {
          // language is nullable, so it is checked for NULL before getText.
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          _result = TranscriptEntry(
            displayName = _stmt.getText(_columnIndexOfDisplayName),
            state = __TranscriptState_stringToEnum(_stmt.getText(_columnIndexOfState)),
            modelId = _stmt.getText(_columnIndexOfModelId),
            language = _tmpLanguage,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows come in ascending position order, and a recording with no segments gives an empty list.
   */
  public override suspend fun segmentsFor(displayName: String): List<TranscriptSegmentEntry> {
    val _sql: String = "SELECT * FROM transcript_segments WHERE displayName = ? ORDER BY position ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, displayName)
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSpeaker: Int = getColumnIndexOrThrow(_stmt, "speaker")
        val _result: MutableList<TranscriptSegmentEntry> = mutableListOf()
        while (_stmt.step()) {
          val _tmpSpeaker: String?
          if (_stmt.isNull(_columnIndexOfSpeaker)) {
            _tmpSpeaker = null
          } else {
            _tmpSpeaker = _stmt.getText(_columnIndexOfSpeaker)
          }
          _result.add(
            TranscriptSegmentEntry(
              displayName = _stmt.getText(_columnIndexOfDisplayName),
              position = _stmt.getLong(_columnIndexOfPosition).toInt(),
              text = _stmt.getText(_columnIndexOfText),
              speaker = _tmpSpeaker,
            ),
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the segments; the transcript row stays.
   */
  public override suspend fun deleteSegments(displayName: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM transcript_segments WHERE displayName = ?")
    try {
      _stmt.bindText(1, displayName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Both inserts run in one write transaction, so the transcript and its segments are stored
   * together or not at all. This call removes no rows, so clearing a recording's old segments
   * requires deleteSegments.
   */
  public override suspend fun insert(transcript: TranscriptEntry, segments: List<TranscriptSegmentEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTranscriptEntry.insert(_connection, transcript)
    // Inserts each segment of the list in turn on the same connection.
    __insertAdapterOfTranscriptSegmentEntry.insert(_connection, segments)
  }

  /** The exact reverse of the enum's names; any other text throws instead of guessing a state. */
  private fun __TranscriptState_stringToEnum(_value: String): TranscriptState = when (_value) {
    "PENDING" -> TranscriptState.PENDING
    "DONE" -> TranscriptState.DONE
    "FAILED" -> TranscriptState.FAILED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * No converters are listed because the state enum is mapped by __TranscriptState_stringToEnum.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
