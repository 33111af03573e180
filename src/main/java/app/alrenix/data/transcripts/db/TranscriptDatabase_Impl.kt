/*
 * Backs TranscriptDatabase with the concrete open delegate, invalidation tracker and DAOs for the
 * transcripts, transcript_segments and call_summaries tables. When the file is opened, Room calls
 * the delegate to create the tables on first use and to check the stored schema against the
 * expected one. Each DAO is built on its first request and reused after that.
 */
package app.alrenix.data.transcripts.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room uses this subclass for TranscriptDatabase. Both lazily built DAOs receive this same
 * instance, so they share its connections and invalidation tracker.
 */
public class TranscriptDatabase_Impl : TranscriptDatabase() {
  /**
   * The DAO is built on the first transcriptDao() call. Kotlin's lazy is synchronized by default,
   * so concurrent first calls still produce a single TranscriptDao_Impl.
   */
  private val _transcriptDao: Lazy<TranscriptDao> = lazy {
    TranscriptDao_Impl(this)
  }

  /**
   * The summary DAO follows the same rule: one instance, built on the first summaryDao() call and
   * returned on every later call.
   */
  private val _summaryDao: Lazy<SummaryDao> = lazy {
    SummaryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash is the one createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "dfee10c4ea1b16a1dca68961a36e958c", "fe6f1a62bf097d14dbcb2998dfa9783b") {
      // Runs only when the file has no tables yet, and IF NOT EXISTS makes a repeat harmless. Each
      // column here must match its counterpart in onValidateSchema in name, type, nullability and
      // key position, or a freshly created file fails its own validation.
      public override fun createAllTables(connection: SQLiteConnection) {
        // displayName alone is the primary key, so the table holds at most one transcript row per
        // display name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transcripts` (`displayName` TEXT NOT NULL, `state` TEXT NOT NULL, `modelId` TEXT NOT NULL, `language` TEXT, PRIMARY KEY(`displayName`))")
        // The key is composite, so ("a", 0) and ("a", 1) can both exist, but a second ("a", 0)
        // collides with the first.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transcript_segments` (`displayName` TEXT NOT NULL, `position` INTEGER NOT NULL, `text` TEXT NOT NULL, `speaker` TEXT, PRIMARY KEY(`displayName`, `position`))")
        // displayName is the only key column here, so there is at most one summary per display
        // name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_summaries` (`displayName` TEXT NOT NULL, `summaryJson` TEXT NOT NULL, `modelId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `searchableText` TEXT NOT NULL, PRIMARY KEY(`displayName`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id 42 keeps room_master_table to a single row. INSERT OR REPLACE overwrites
        // that row rather than adding another.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dfee10c4ea1b16a1dca68961a36e958c')")
      }

      // Drops only the three entity tables. room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `transcripts`")
        connection.execSQL("DROP TABLE IF EXISTS `transcript_segments`")
        connection.execSQL("DROP TABLE IF EXISTS `call_summaries`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // The invalidation tracker is set up on every open, so the three tables it watches are
        // tracked for this connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes FTS sync triggers before any migration step runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table is compared with what the open file holds; the arguments of a column are its
      // name, SQL type, not-null flag, primary-key position and default value.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // In these columns, primary-key position 1 marks displayName as the only key column, and 0
        // marks every other column as outside the key.
        val _columnsTranscripts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTranscripts.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("modelId", TableInfo.Column("modelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // language is the only nullable column in transcripts (false means not-null is off), which
        // matches the String? field on TranscriptEntry.
        _columnsTranscripts.put("language", TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The two empty sets mean no foreign keys and no indices are expected. An index present in
        // the file would therefore make this comparison fail.
        val _infoTranscripts: TableInfo = TableInfo("transcripts", _columnsTranscripts, mutableSetOf(), mutableSetOf())
        // read() builds the table's actual description from the open connection, so the check
        // reflects the file on disk rather than the entity classes.
        val _existingTranscripts: TableInfo = read(connection, "transcripts")
        // The first mismatch ends validation, so later tables are not checked. The failure message
        // includes both the expected and the found description.
        if (!_infoTranscripts.equals(_existingTranscripts)) {
          return RoomOpenDelegate.ValidationResult(false, "transcripts(app.alrenix.data.transcripts.db.TranscriptEntry).\n Expected:\n" +
              _infoTranscripts + "\n Found:\n" + _existingTranscripts)
        }
        val _columnsTranscriptSegments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTranscriptSegments.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 makes position the second column of the composite key, after displayName at
        // position 1. This matches the PRIMARY KEY order in createAllTables.
        _columnsTranscriptSegments.put("position", TableInfo.Column("position", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("speaker", TableInfo.Column("speaker", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _infoTranscriptSegments: TableInfo = TableInfo("transcript_segments", _columnsTranscriptSegments, mutableSetOf(), mutableSetOf())
        val _existingTranscriptSegments: TableInfo = read(connection, "transcript_segments")
        if (!_infoTranscriptSegments.equals(_existingTranscriptSegments)) {
          return RoomOpenDelegate.ValidationResult(false, "transcript_segments(app.alrenix.data.transcripts.db.TranscriptSegmentEntry).\n Expected:\n" +
              _infoTranscriptSegments + "\n Found:\n" + _existingTranscriptSegments)
        }
        // Built the same way as the other two tables: a single key column, displayName, and four
        // not-null columns.
        val _columnsCallSummaries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCallSummaries.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSummaries.put("summaryJson", TableInfo.Column("summaryJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSummaries.put("modelId", TableInfo.Column("modelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSummaries.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSummaries.put("searchableText", TableInfo.Column("searchableText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _infoCallSummaries: TableInfo = TableInfo("call_summaries", _columnsCallSummaries, mutableSetOf(), mutableSetOf())
        val _existingCallSummaries: TableInfo = read(connection, "call_summaries")
        if (!_infoCallSummaries.equals(_existingCallSummaries)) {
          return RoomOpenDelegate.ValidationResult(false, "call_summaries(app.alrenix.data.transcripts.db.CallSummaryEntry).\n Expected:\n" +
              _infoCallSummaries + "\n Found:\n" + _existingCallSummaries)
        }
        // This point is reached only when all three tables match their expected descriptions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The maps of shadow tables and views are empty, so only these three named tables are watched
    // for changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "transcripts", "transcript_segments", "call_summaries")
  }

  public override fun clearAllTables() {
    // Empties only the three listed tables. The tables themselves stay.
    super.performClear(false, "transcripts", "transcript_segments", "call_summaries")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports as required.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TranscriptDao::class, TranscriptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SummaryDao::class, SummaryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Returns an empty set because this schema has no auto-migration specs.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // Returns an empty list, so Room has no automatic migrations to apply for this database.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO instance, created on the first call.
   */
  public override fun transcriptDao(): TranscriptDao = _transcriptDao.value

  public override fun summaryDao(): SummaryDao = _summaryDao.value
}
