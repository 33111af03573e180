/*
 * Backs RecordingDatabase with the concrete open delegate, invalidation tracker and DAOs for the
 * recordings and merge_parts tables, in the shape Room's code generator gives a database. When the
 * file is opened, Room calls the delegate to create the tables on first use, to check the stored
 * schema against the expected one, and to start the invalidation tracker.
 */
package app.alrenix.data.recordings.db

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

public class RecordingDatabase_Impl : RecordingDatabase() {
  /**
   * Each DAO is built on first request, and the same instance is returned afterwards.
   */
  private val _recordingDao: Lazy<RecordingDao> = lazy { RecordingDao_Impl(this) }

  private val _mergePartDao: Lazy<MergePartDao> = lazy { MergePartDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches @Database; the first hash is what createAllTables writes into
    // room_master_table, so Room can tell whether an existing file was made for this schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "73edcbf347f54799dd0f3e4fc2d6ac14", "171c6c7e9fc2ad8004dc549093ec60bb") {
      // IF NOT EXISTS makes a repeated run leave existing tables and rows alone.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Nullable Kotlin fields become columns without NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`displayName` TEXT NOT NULL, `localUri` TEXT, `driveUri` TEXT, `sizeBytes` INTEGER, `lastModified` INTEGER NOT NULL, `durationSeconds` INTEGER, PRIMARY KEY(`displayName`))")
        // Only partName is the key, so each part points at one merged name, while many parts may
        // share a merged name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `merge_parts` (`partName` TEXT NOT NULL, `mergedName` TEXT NOT NULL, PRIMARY KEY(`partName`))")
        // room_master_table keeps a single row holding the schema hash; INSERT OR REPLACE on the
        // fixed id keeps it at one row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '73edcbf347f54799dd0f3e4fc2d6ac14')")
      }

      // Only the two entity tables are dropped; room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `recordings`")
        connection.execSQL("DROP TABLE IF EXISTS `merge_parts`")
      }

      // Nothing is seeded, so a new file starts with both tables empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, so the invalidation tracker is set up on this connection before any
        // change can be reported.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's FTS sync triggers before a migration. Neither entity here declares an FTS
        // table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares each table of the open file with the entity; any difference fails with both versions.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRecordings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, not-null flag, position in the primary key (1 for the
        // first key column, 0 for columns outside the key) and default value. displayName, for
        // example, is TEXT, not null, and the first key column.
        _columnsRecordings.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("localUri", TableInfo.Column("localUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("driveUri", TableInfo.Column("driveUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("lastModified", TableInfo.Column("lastModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The empty sets expect no foreign keys and no indices, so an index present in an existing
        // file makes the check fail.
        val _infoRecordings: TableInfo = TableInfo("recordings", _columnsRecordings, mutableSetOf(), mutableSetOf())
        // read takes the columns, keys and indices from the open file, for comparison with the
        // entity's expected shape.
        val _existingRecordings: TableInfo = read(connection, "recordings")
        if (!_infoRecordings.equals(_existingRecordings)) {
          return RoomOpenDelegate.ValidationResult(false, "recordings(app.alrenix.data.recordings.db.RecordingEntry).\n Expected:\n" +
              _infoRecordings + "\n Found:\n" + _existingRecordings)
        }
        // The same check as for recordings: partName is TEXT, not null and the key, and mergedName
        // is TEXT and not null.
        val _columnsMergeParts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMergeParts.put("partName", TableInfo.Column("partName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("mergedName", TableInfo.Column("mergedName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _infoMergeParts: TableInfo = TableInfo("merge_parts", _columnsMergeParts, mutableSetOf(), mutableSetOf())
        val _existingMergeParts: TableInfo = read(connection, "merge_parts")
        if (!_infoMergeParts.equals(_existingMergeParts)) {
          return RoomOpenDelegate.ValidationResult(false, "merge_parts(app.alrenix.data.recordings.db.MergePart).\n Expected:\n" +
              _infoMergeParts + "\n Found:\n" + _existingMergeParts)
        }
        // Both tables matched their entities.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because there are no FTS shadow tables and no views; the tracker watches
    // only the two entity tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recordings", "merge_parts")
  }

  public override fun clearAllTables() {
    // Deletes every row of both tables. The false argument tells Room the schema has no foreign
    // keys.
    super.performClear(false, "recordings", "merge_parts")
  }

  /**
   * Neither DAO needs a type converter, so each maps to an empty list.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RecordingDao::class, RecordingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MergePartDao::class, MergePartDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Version 1 has no auto-migrations, so both of these are empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = mutableListOf()

  public override fun recordingDao(): RecordingDao = _recordingDao.value

  public override fun mergePartDao(): MergePartDao = _mergePartDao.value
}
