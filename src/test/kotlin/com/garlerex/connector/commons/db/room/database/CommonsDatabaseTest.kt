/*
 * Checks CommonsDatabase's Room schema. A new file gets EpochEntity and DailyEntity with the
 * expected columns and reopens without error, also after room_master_table is dropped. An added
 * column makes the open throw an IllegalStateException that names the entity and the column. open
 * builds the database and forces it open, and raw edits the file with plain SQLite between opens.
 */
package com.garlerex.connector.commons.db.room.database

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommonsDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Room opens lazily; touching writableDatabase creates or checks the schema now, so a mismatch
     * throws inside open.
     */
    private fun open(name: String): CommonsDatabase =
        Room.databaseBuilder(context, CommonsDatabase::class.java, name).build().also { it.openHelper.writableDatabase }

    // Changes the file behind Room's back; without room_master_table Room validates every table on the next open.
    private fun raw(name: String, vararg sql: String) =
        SQLiteDatabase.openDatabase(context.getDatabasePath(name).path, null, SQLiteDatabase.OPEN_READWRITE).use { db -> sql.forEach(db::execSQL) }

    @Test
    fun createsBothTablesAndReopensWithoutMismatch() {
        val database = open("commons.db")
        val db = database.openHelper.writableDatabase
        fun columns(table: String) = db.query("PRAGMA table_info(`$table`)").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(1) else null }.toSet()
        }
        // These columns are shared by both tables; EpochEntity adds its two timestamps and
        // DailyEntity adds day.
        val values = setOf("userId", "dataSourceType", "type", "valueType", "doubleValue", "longValue", "booleanValue", "dateValue", "stringValue", "id")
        assertEquals(values + setOf("startTimestamp", "endTimestamp"), columns("EpochEntity"))
        assertEquals(values + "day", columns("DailyEntity"))
        database.close()

        open("commons.db").close()
        raw("commons.db", "DROP TABLE room_master_table")
        // This open checks every table against the entities and must not throw.
        open("commons.db").close()
    }

    @Test
    fun reportsAMismatchWhenATableDiffers() {
        // Each test uses its own file, so the altered table cannot affect the other test.
        open("changed.db").close()
        raw("changed.db", "DROP TABLE room_master_table", "ALTER TABLE `DailyEntity` ADD COLUMN `note` TEXT")
        try {
            open("changed.db")
            // Reaching this line means Room accepted the changed table.
            fail("schema mismatch not reported")
        } catch (e: IllegalStateException) {
            assertTrue(e.message, e.message!!.contains("DailyEntity(com.garlerex.connector.commons.db.room.data.DailyEntity)"))
            assertTrue(e.message, e.message!!.contains("note"))
        }
    }
}
