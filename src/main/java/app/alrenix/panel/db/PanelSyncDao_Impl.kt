/*
 * Stores and reads sync items in the panel_sync_items table of a Room database, implementing
 * PanelSyncDao. Writes go through two entity adapters built once in init: one inserts only when
 * absent, the other updates by clientId. Reads prepare SQL on a connection supplied by
 * performSuspending or createFlow, map each row field by field into a PanelSyncItem, and always
 * close the statement in a finally block. The state enum is stored as its name text through two
 * private converters, and the state literals inside the SQL filters rely on exactly those strings.
 * The two observe queries return Flows that rerun whenever panel_sync_items changes.
 */
package app.alrenix.panel.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class PanelSyncDao_Impl(
    db: RoomDatabase,
) : PanelSyncDao {
  /**
   * Every method hands this database to performSuspending or createFlow, which pick the connection
   * and decide whether a transaction wraps the work.
   */
  private val __db: RoomDatabase
  /**
   * Built once and reused for every insertIfAbsent call; its SQL and bind order are fixed in init.
   */
  private val __insertAdapterOfPanelSyncItem: EntityInsertAdapter<PanelSyncItem>
  /**
   * Built once and reused for every update call; it matches rows by clientId.
   */
  private val __updateAdapterOfPanelSyncItem: EntityDeleteOrUpdateAdapter<PanelSyncItem>
  init {
    this.__db = db
    this.__insertAdapterOfPanelSyncItem = object : EntityInsertAdapter<PanelSyncItem>() {
      // The eleven placeholders follow this column list, so bind index n must carry the nth column
      // named here. OR IGNORE makes a constraint conflict skip the row silently instead of
      // throwing.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `panel_sync_items` (`clientId`,`displayName`,`state`,`attempts`,`lastError`,`recordingId`,`uploadUrl`,`sizeBytes`,`createdAt`,`updatedAt`,`doneAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PanelSyncItem) {
        statement.bindText(1, entity.clientId)
        statement.bindText(2, entity.displayName)
        // The enum goes in as text through the same converter the reads reverse, so a stored value
        // always parses back.
        statement.bindText(3, __PanelSyncState_stateToString(entity.state))
        // The Int is widened to Long for binding, and the reads narrow it with toInt, so values
        // round-trip unchanged.
        statement.bindLong(4, entity.attempts.toLong())
        // Each nullable field binds an explicit NULL when absent, because a reused statement could
        // otherwise keep an earlier value in that slot.
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLastError)
        }
        val _tmpRecordingId: String? = entity.recordingId
        if (_tmpRecordingId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpRecordingId)
        }
        val _tmpUploadUrl: String? = entity.uploadUrl
        if (_tmpUploadUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpUploadUrl)
        }
        val _tmpSizeBytes: Long? = entity.sizeBytes
        if (_tmpSizeBytes == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpSizeBytes)
        }
        // These timestamps are non-null, so they bind directly with no null branch.
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        val _tmpDoneAt: Long? = entity.doneAt
        if (_tmpDoneAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpDoneAt)
        }
      }
    }
    this.__updateAdapterOfPanelSyncItem = object : EntityDeleteOrUpdateAdapter<PanelSyncItem>() {
      // OR ABORT makes a constraint violation throw and undo this statement. Parameters 1 to 11
      // set every column, and parameter 12 selects the row.
      protected override fun createQuery(): String = "UPDATE OR ABORT `panel_sync_items` SET `clientId` = ?,`displayName` = ?,`state` = ?,`attempts` = ?,`lastError` = ?,`recordingId` = ?,`uploadUrl` = ?,`sizeBytes` = ?,`createdAt` = ?,`updatedAt` = ?,`doneAt` = ? WHERE `clientId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PanelSyncItem) {
        statement.bindText(1, entity.clientId)
        statement.bindText(2, entity.displayName)
        statement.bindText(3, __PanelSyncState_stateToString(entity.state))
        statement.bindLong(4, entity.attempts.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLastError)
        }
        val _tmpRecordingId: String? = entity.recordingId
        if (_tmpRecordingId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpRecordingId)
        }
        val _tmpUploadUrl: String? = entity.uploadUrl
        if (_tmpUploadUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpUploadUrl)
        }
        val _tmpSizeBytes: Long? = entity.sizeBytes
        if (_tmpSizeBytes == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpSizeBytes)
        }
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        val _tmpDoneAt: Long? = entity.doneAt
        if (_tmpDoneAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpDoneAt)
        }
        // The key used in WHERE is the same clientId set in parameter 1, so an update never moves
        // a row to another clientId. An item whose clientId has no row changes nothing.
        statement.bindText(12, entity.clientId)
      }
    }
  }

  /**
   * Runs as a write in a transaction. Returns the new rowid, or -1 when OR IGNORE skipped the
   * insert because a conflicting row exists. In that case the stored row keeps its old values
   * rather than taking the new item's.
   */
  public override suspend fun insertIfAbsent(item: PanelSyncItem): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPanelSyncItem.insertAndReturnId(_connection, item)
  }

  /**
   * Writes every column of the row whose clientId equals item.clientId. When no such row exists,
   * nothing is written and no error is raised. The changed-row count from handle is discarded.
   */
  public override suspend fun update(item: PanelSyncItem): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPanelSyncItem.handle(_connection, item)
  }

  /**
   * Read-only access with no transaction. Returns the row with this clientId, or null when none
   * exists.
   */
  public override suspend fun find(clientId: String): PanelSyncItem? {
    val _sql: String = "SELECT * FROM panel_sync_items WHERE clientId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        // Column positions are looked up by name before stepping, so the column order of SELECT *
        // does not matter. A missing column throws at once.
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfUploadUrl: Int = getColumnIndexOrThrow(_stmt, "uploadUrl")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _result: PanelSyncItem?
        if (_stmt.step()) {
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpState: PanelSyncState
          // A state text outside the six known names throws IllegalArgumentException and fails the
          // whole call.
          _tmpState = __PanelSyncState_stringToState(_stmt.getText(_columnIndexOfState))
          val _tmpAttempts: Int
          // Reads as Long and narrows with toInt. Values written through this DAO came from an
          // Int, so nothing is lost.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpRecordingId: String?
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          }
          val _tmpUploadUrl: String?
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          _result = PanelSyncItem(clientId = _tmpClientId, displayName = _tmpDisplayName, state = _tmpState, attempts = _tmpAttempts, lastError = _tmpLastError, recordingId = _tmpRecordingId, uploadUrl = _tmpUploadUrl, sizeBytes = _tmpSizeBytes, createdAt = _tmpCreatedAt, updatedAt = _tmpUpdatedAt, doneAt = _tmpDoneAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when mapping throws, for example
        // on an unknown state.
        _stmt.close()
      }
    }
  }

  /**
   * Maps rows exactly as find does, but matches on displayName. With several rows of that name and
   * no ORDER BY, which one LIMIT 1 returns is not defined.
   */
  public override suspend fun findByName(displayName: String): PanelSyncItem? {
    val _sql: String = "SELECT * FROM panel_sync_items WHERE displayName = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The name is bound as a parameter, so quotes or other SQL characters in it are treated as
        // plain text.
        _stmt.bindText(_argIndex, displayName)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfUploadUrl: Int = getColumnIndexOrThrow(_stmt, "uploadUrl")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _result: PanelSyncItem?
        if (_stmt.step()) {
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpState: PanelSyncState
          _tmpState = __PanelSyncState_stringToState(_stmt.getText(_columnIndexOfState))
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpRecordingId: String?
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          }
          val _tmpUploadUrl: String?
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          _result = PanelSyncItem(clientId = _tmpClientId, displayName = _tmpDisplayName, state = _tmpState, attempts = _tmpAttempts, lastError = _tmpLastError, recordingId = _tmpRecordingId, uploadUrl = _tmpUploadUrl, sizeBytes = _tmpSizeBytes, createdAt = _tmpCreatedAt, updatedAt = _tmpUpdatedAt, doneAt = _tmpDoneAt)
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
   * Returns every item still in flight, meaning PENDING, UPLOADING or VERIFYING, with the oldest
   * first. Items with equal createdAt are ordered by clientId, so the order is stable. For
   * example, createdAt 100 for both "b" and "a" yields "a" then "b".
   */
  public override suspend fun active(): List<PanelSyncItem> {
    // These literals must match the text written by __PanelSyncState_stateToString, or matching
    // rows would be missed.
    val _sql: String = "SELECT * FROM panel_sync_items WHERE state IN ('PENDING', 'UPLOADING', 'VERIFYING') ORDER BY createdAt ASC, clientId ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfUploadUrl: Int = getColumnIndexOrThrow(_stmt, "uploadUrl")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        // Stays empty when no row matches, so callers get an empty list and never null.
        val _result: MutableList<PanelSyncItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: PanelSyncItem
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpState: PanelSyncState
          _tmpState = __PanelSyncState_stringToState(_stmt.getText(_columnIndexOfState))
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpRecordingId: String?
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          }
          val _tmpUploadUrl: String?
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          _item = PanelSyncItem(clientId = _tmpClientId, displayName = _tmpDisplayName, state = _tmpState, attempts = _tmpAttempts, lastError = _tmpLastError, recordingId = _tmpRecordingId, uploadUrl = _tmpUploadUrl, sizeBytes = _tmpSizeBytes, createdAt = _tmpCreatedAt, updatedAt = _tmpUpdatedAt, doneAt = _tmpDoneAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same state filter as active, so the count covers the same rows active would return.
   */
  public override suspend fun activeCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM panel_sync_items WHERE state IN ('PENDING', 'UPLOADING', 'VERIFYING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the 0 branch is reached only if step finds nothing at
        // all.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is read by position because the COUNT(*) column has no alias.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The Flow reruns the grouped count each time panel_sync_items is invalidated by a write through
   * this database. States with no rows are absent from the list rather than shown as zero. For
   * example, 2 PENDING and 1 DONE give two entries, in an order not fixed because the query has no
   * ORDER BY.
   */
  public override fun observeCounts(): Flow<List<PanelStateCount>> {
    val _sql: String = "SELECT state, COUNT(*) AS count FROM panel_sync_items GROUP BY state"
    return createFlow(__db, false, arrayOf("panel_sync_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<PanelStateCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: PanelStateCount
          val _tmpState: PanelSyncState
          // Positions 0 and 1 follow the SELECT list of state and count, so no name lookup is
          // needed.
          _tmpState = __PanelSyncState_stringToState(_stmt.getText(0))
          val _tmpCount: Int
          // The count fits in Int as long as no state holds more than Int.MAX_VALUE rows.
          _tmpCount = _stmt.getLong(1).toInt()
          _item = PanelStateCount(state = _tmpState, count = _tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits SKIPPED and FAILED items with the most recently updated first, capped at limit rows. A
   * limit of 0 yields an empty list, and SQLite treats a negative LIMIT as no cap. The query
   * reruns on every change to the table.
   */
  public override fun observeProblems(limit: Int): Flow<List<PanelSyncItem>> {
    val _sql: String = "SELECT * FROM panel_sync_items WHERE state IN ('SKIPPED', 'FAILED') ORDER BY updatedAt DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("panel_sync_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound again on each rerun of the Flow query, so every emission uses the limit passed to
        // this call.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfUploadUrl: Int = getColumnIndexOrThrow(_stmt, "uploadUrl")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _result: MutableList<PanelSyncItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: PanelSyncItem
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpState: PanelSyncState
          _tmpState = __PanelSyncState_stringToState(_stmt.getText(_columnIndexOfState))
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpRecordingId: String?
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          }
          val _tmpUploadUrl: String?
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          _item = PanelSyncItem(clientId = _tmpClientId, displayName = _tmpDisplayName, state = _tmpState, attempts = _tmpAttempts, lastError = _tmpLastError, recordingId = _tmpRecordingId, uploadUrl = _tmpUploadUrl, sizeBytes = _tmpSizeBytes, createdAt = _tmpCreatedAt, updatedAt = _tmpUpdatedAt, doneAt = _tmpDoneAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every FAILED item back to PENDING, resets attempts to 0, clears lastError and stamps
   * updatedAt with now. SKIPPED items are left alone. Returns how many rows changed: with 3 FAILED
   * rows it returns 3, and active then includes all three.
   */
  public override suspend fun retryFailed(now: Long): Int {
    val _sql: String = "UPDATE panel_sync_items SET state = 'PENDING', attempts = 0, lastError = NULL, updatedAt = ? WHERE state = 'FAILED'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        // One step runs the UPDATE, which returns no rows.
        _stmt.step()
        // Reads the changed-row count on the same connection right after the step, inside the
        // write transaction, so it reflects only this UPDATE.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row. Because the table changes, both observe Flows emit again, an empty count
   * list and no problems.
   */
  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM panel_sync_items"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The when covers every enum constant, so adding a constant will not compile until it gets a
   * mapping here. These strings are also the literals used in the SQL filters above.
   */
  private fun __PanelSyncState_stateToString(_value: PanelSyncState): String = when (_value) {
    PanelSyncState.PENDING -> "PENDING"
    PanelSyncState.UPLOADING -> "UPLOADING"
    PanelSyncState.VERIFYING -> "VERIFYING"
    PanelSyncState.DONE -> "DONE"
    PanelSyncState.SKIPPED -> "SKIPPED"
    PanelSyncState.FAILED -> "FAILED"
  }

  /**
   * This is the exact reverse of the mapping above. Any other text, including a different letter
   * case, throws instead of guessing a state.
   */
  private fun __PanelSyncState_stringToState(_value: String): PanelSyncState = when (_value) {
    "PENDING" -> PanelSyncState.PENDING
    "UPLOADING" -> PanelSyncState.UPLOADING
    "VERIFYING" -> PanelSyncState.VERIFYING
    "DONE" -> PanelSyncState.DONE
    "SKIPPED" -> PanelSyncState.SKIPPED
    "FAILED" -> PanelSyncState.FAILED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * Returns an empty list because this DAO uses no separate converter classes; its only
     * conversion, the state enum, is done by the two private functions above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
