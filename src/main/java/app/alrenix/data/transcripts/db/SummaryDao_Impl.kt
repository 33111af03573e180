/*
 * Stores call summaries, implementing SummaryDao. The upsert tries an insert first and, when a row
 * with the same displayName exists, updates that row in place instead.
 */
package app.alrenix.data.transcripts.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class SummaryDao_Impl(
    db: RoomDatabase,
) : SummaryDao {
  private val __db: RoomDatabase = db

  /**
   * Pairs an insert adapter with an update adapter. upsert first tries the insert, and when that
   * hits a conflict on the primary key it runs the update on the existing row instead. The row is
   * changed in place rather than deleted and inserted again.
   */
  private val __upsertAdapterOfCallSummaryEntry: EntityUpsertAdapter<CallSummaryEntry> = EntityUpsertAdapter(
    object : EntityInsertAdapter<CallSummaryEntry>() {
      // A plain INSERT without OR REPLACE, so a duplicate displayName raises the constraint error
      // that makes the upsert fall back to the update.
      protected override fun createQuery(): String = "INSERT INTO `call_summaries` (`displayName`,`summaryJson`,`modelId`,`createdAt`,`searchableText`) VALUES (?,?,?,?,?)"

      // The bind order follows the column list; every field is non-null, so no NULL is bound.
      protected override fun bind(statement: SQLiteStatement, entity: CallSummaryEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.summaryJson)
        statement.bindText(3, entity.modelId)
        statement.bindLong(4, entity.createdAt)
        statement.bindText(5, entity.searchableText)
      }
    },
    object : EntityDeleteOrUpdateAdapter<CallSummaryEntry>() {
      // Parameters 1 to 5 set every column, and parameter 6 selects the row.
      protected override fun createQuery(): String = "UPDATE `call_summaries` SET `displayName` = ?,`summaryJson` = ?,`modelId` = ?,`createdAt` = ?,`searchableText` = ? WHERE `displayName` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CallSummaryEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.summaryJson)
        statement.bindText(3, entity.modelId)
        statement.bindLong(4, entity.createdAt)
        statement.bindText(5, entity.searchableText)
        // The key is bound both as the new value and in the WHERE clause, so the updated row keeps
        // its displayName.
        statement.bindText(6, entity.displayName)
      }
    },
  )

  /**
   * Runs in a write transaction, so the insert attempt and any fallback update commit together.
   */
  public override suspend fun upsert(entry: CallSummaryEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCallSummaryEntry.upsert(_connection, entry)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
