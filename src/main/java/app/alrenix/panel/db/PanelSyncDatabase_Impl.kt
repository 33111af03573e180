/*
 * Backs PanelSyncDatabase with the concrete open delegate, invalidation tracker and DAO for the
 * single panel_sync_items table. When the file is opened, Room calls the delegate to create the
 * tables on first use, to check the stored schema against the expected one, and to start the
 * invalidation tracker. After writes, the tracker tells the DAO's Flow queries to emit again. The
 * DAO itself is built on the first call to dao() and reused after that.
 */
package app.alrenix.panel.db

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

public class PanelSyncDatabase_Impl : PanelSyncDatabase() {
  /**
   * Lazy, so each database builds at most one DAO, and only when it is first needed.
   */
  private val _panelSyncDao: Lazy<PanelSyncDao> = lazy {
    PanelSyncDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches @Database. The first hash is the same string that createAllTables writes
    // into room_master_table, which lets Room tell whether an existing file was made for this
    // schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "178185a372c2da6ba45481f4927e22d5", "d20b334850d5186cbff4b223497f528b") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column nullability mirrors PanelSyncItem: nullable Kotlin fields become columns without
        // NOT NULL, and clientId is the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `panel_sync_items` (`clientId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, `recordingId` TEXT, `uploadUrl` TEXT, `sizeBytes` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `doneAt` INTEGER, PRIMARY KEY(`clientId`))")
        // The unique index makes a second item with the same displayName conflict on insert, and
        // insertIfAbsent then ignores that row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_panel_sync_items_displayName` ON `panel_sync_items` (`displayName`)")
        // Serves the queries that filter on state.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_panel_sync_items_state` ON `panel_sync_items` (`state`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '178185a372c2da6ba45481f4927e22d5')")
      }

      // Only the data table is dropped; room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `panel_sync_items`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so that Flow queries learn about table changes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo from the entity and compares it with what the open file
      // contains. Any difference in columns, types, nullability, keys or indices fails, and the
      // message shows both versions.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPanelSyncItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are the name, SQL type, not-null flag, primary-key position (1 for
        // clientId, 0 for all others) and default value.
        _columnsPanelSyncItems.put("clientId", TableInfo.Column("clientId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSyncItems.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSyncItems.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSyncItems.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSyncItems.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSyncItems.put("recordingId", TableInfo.Column("recordingId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSyncItems.put("uploadUrl", TableInfo.Column("uploadUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSyncItems.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSyncItems.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSyncItems.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSyncItems.put("doneAt", TableInfo.Column("doneAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPanelSyncItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPanelSyncItems: MutableSet<TableInfo.Index> = mutableSetOf()
        // The arguments are the name, unique flag, columns and sort orders. Both indices must
        // match exactly, including the unique flag.
        _indicesPanelSyncItems.add(TableInfo.Index("index_panel_sync_items_displayName", true, listOf("displayName"), listOf("ASC")))
        _indicesPanelSyncItems.add(TableInfo.Index("index_panel_sync_items_state", false, listOf("state"), listOf("ASC")))
        val _infoPanelSyncItems: TableInfo = TableInfo("panel_sync_items", _columnsPanelSyncItems, _foreignKeysPanelSyncItems, _indicesPanelSyncItems)
        val _existingPanelSyncItems: TableInfo = read(connection, "panel_sync_items")
        if (!_infoPanelSyncItems.equals(_existingPanelSyncItems)) {
          return RoomOpenDelegate.ValidationResult(false, "panel_sync_items(app.alrenix.panel.db.PanelSyncItem).\n Expected:\n" +
              _infoPanelSyncItems + "\n Found:\n" + _existingPanelSyncItems)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Naming panel_sync_items here is what makes writes through the DAO cause observeProblems and
    // observeCounts to emit again.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "panel_sync_items")
  }

  public override fun clearAllTables() {
    // False because this table has no foreign keys that would need handling while its rows are
    // deleted.
    super.performClear(false, "panel_sync_items")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PanelSyncDao::class, PanelSyncDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because this schema declares no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): PanelSyncDao = _panelSyncDao.value
}
