/*
 * Room database implementation backing two tables, EpochEntity and DailyEntity. createOpenHelper
 * wraps an anonymous RoomOpenHelper.Delegate in a RoomOpenHelper and hands it to the configured
 * SQLite helper factory. Room then calls the delegate to create, drop, validate and open the
 * schema, and the delegate forwards lifecycle events to mCallbacks. The invalidation tracker
 * watches the same two table names that clearAllTables empties, so adding a table means updating
 * the create, drop, validate, tracker and clear steps together. The schema is version 1 and
 * declares no auto migrations.
 */
package com.garlerex.connector.commons.db.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.DailyDao;
import dao.DailyDao_Impl;
import dao.EpochDao;
import dao.EpochDao_Impl;

public final class CommonsDatabase_Impl extends CommonsDatabase {

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 passed to the Delegate is the schema version that Room compares with the stored
        // database version to decide between onCreate and a migration.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column names, types and NOT NULL flags here must match the expected map in onValidateSchema().
                // Any difference makes onValidateSchema() report a mismatch for EpochEntity.
                db.execSQL("CREATE TABLE IF NOT EXISTS `EpochEntity` (`userId` TEXT NOT NULL, `startTimestamp` INTEGER NOT NULL, `endTimestamp` INTEGER, `dataSourceType` INTEGER NOT NULL, `type` INTEGER NOT NULL, `valueType` INTEGER NOT NULL, `doubleValue` REAL, `longValue` INTEGER, `booleanValue` INTEGER, `dateValue` INTEGER, `stringValue` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                // This must stay in step with dailyColumns in onValidateSchema() in the same way as the
                // EpochEntity statement above.
                db.execSQL("CREATE TABLE IF NOT EXISTS `DailyEntity` (`userId` TEXT NOT NULL, `day` INTEGER NOT NULL, `dataSourceType` INTEGER NOT NULL, `type` INTEGER NOT NULL, `valueType` INTEGER NOT NULL, `doubleValue` REAL, `longValue` INTEGER, `booleanValue` INTEGER, `dateValue` INTEGER, `stringValue` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                // room_master_table is the table where RoomOpenHelper stores and later reads the
                // identity hash written below.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id with INSERT OR REPLACE keeps room_master_table at one row,
                // overwritten on each run. The same hash string is passed to the RoomOpenHelper constructor
                // below, so change both together.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd093793dc0e7bb8148e405fbf93025a2')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Both tables are dropped before the entries in mCallbacks are called, so those entries see
                // the database without them. A null mCallbacks skips the notification but not the drops.
                db.execSQL("DROP TABLE IF EXISTS `EpochEntity`");
                // The DROP order does not matter here because neither table declares foreign keys.
                db.execSQL("DROP TABLE IF EXISTS `DailyEntity`");
                // Each callback receives the same db handle that was just emptied of both tables.
                if (CommonsDatabase_Impl.this.mCallbacks != null) {
                    int size = CommonsDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        CommonsDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Entries in mCallbacks are called in list order, and a null list is skipped.
                if (CommonsDatabase_Impl.this.mCallbacks != null) {
                    int size = CommonsDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        CommonsDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set before internalInitInvalidationTracker(db) and the callbacks run, so anything they reach through this
                // instance already sees this db.
                CommonsDatabase_Impl.this.mDatabase = db;
                // This starts change tracking for EpochEntity and DailyEntity on the newly opened
                // database.
                CommonsDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (CommonsDatabase_Impl.this.mCallbacks != null) {
                    int size = CommonsDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        CommonsDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            // Nothing needs to happen before a migration runs, so this is left empty.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
                // Room's DBUtil removes any FTS content-sync triggers it finds after a migration;
                // createAllTables here declares no FTS tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Compares the expected table layouts with the ones found in the database.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // The capacity 12 matches the twelve EpochEntity columns put below. Each Column
                // takes name, SQL type, NOT NULL flag, primary-key position (0 means not part of
                // the key) and default value. Only id has position 1, which makes it the sole
                // primary-key column.
                HashMap<String, TableInfo.Column> epochColumns = new HashMap<>(12);
                epochColumns.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, 1));
                epochColumns.put("startTimestamp", new TableInfo.Column("startTimestamp", "INTEGER", true, 0, null, 1));
                epochColumns.put("endTimestamp", new TableInfo.Column("endTimestamp", "INTEGER", false, 0, null, 1));
                epochColumns.put("dataSourceType", new TableInfo.Column("dataSourceType", "INTEGER", true, 0, null, 1));
                epochColumns.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                epochColumns.put("valueType", new TableInfo.Column("valueType", "INTEGER", true, 0, null, 1));
                epochColumns.put("doubleValue", new TableInfo.Column("doubleValue", "REAL", false, 0, null, 1));
                epochColumns.put("longValue", new TableInfo.Column("longValue", "INTEGER", false, 0, null, 1));
                epochColumns.put("booleanValue", new TableInfo.Column("booleanValue", "INTEGER", false, 0, null, 1));
                epochColumns.put("dateValue", new TableInfo.Column("dateValue", "INTEGER", false, 0, null, 1));
                epochColumns.put("stringValue", new TableInfo.Column("stringValue", "TEXT", false, 0, null, 1));
                epochColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                // The empty foreign-key and index sets mean the expected layout declares none of
                // either.
                HashSet<TableInfo.ForeignKey> epochForeignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> epochIndices = new HashSet<>(0);
                TableInfo expectedEpoch = new TableInfo("EpochEntity", epochColumns, epochForeignKeys, epochIndices);
                TableInfo foundEpoch = TableInfo.read(db, "EpochEntity");
                // The method returns at the first mismatching table. If both tables differ, only
                // the EpochEntity message is produced, and DailyEntity is not read at all.
                if (!expectedEpoch.equals(foundEpoch)) {
                    return new RoomOpenHelper.ValidationResult(false, "EpochEntity(com.garlerex.connector.commons.db.room.data.EpochEntity).\n Expected:\n" + expectedEpoch + "\n Found:\n" + foundEpoch);
                }
                // The capacity 11 matches the eleven DailyEntity columns. The table has a single
                // day column where EpochEntity has startTimestamp and endTimestamp; the other ten
                // columns are shared.
                HashMap<String, TableInfo.Column> dailyColumns = new HashMap<>(11);
                dailyColumns.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, 1));
                dailyColumns.put("day", new TableInfo.Column("day", "INTEGER", true, 0, null, 1));
                dailyColumns.put("dataSourceType", new TableInfo.Column("dataSourceType", "INTEGER", true, 0, null, 1));
                dailyColumns.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                dailyColumns.put("valueType", new TableInfo.Column("valueType", "INTEGER", true, 0, null, 1));
                dailyColumns.put("doubleValue", new TableInfo.Column("doubleValue", "REAL", false, 0, null, 1));
                dailyColumns.put("longValue", new TableInfo.Column("longValue", "INTEGER", false, 0, null, 1));
                dailyColumns.put("booleanValue", new TableInfo.Column("booleanValue", "INTEGER", false, 0, null, 1));
                dailyColumns.put("dateValue", new TableInfo.Column("dateValue", "INTEGER", false, 0, null, 1));
                dailyColumns.put("stringValue", new TableInfo.Column("stringValue", "TEXT", false, 0, null, 1));
                dailyColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                HashSet<TableInfo.ForeignKey> dailyForeignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> dailyIndices = new HashSet<>(0);
                TableInfo expectedDaily = new TableInfo("DailyEntity", dailyColumns, dailyForeignKeys, dailyIndices);
                TableInfo foundDaily = TableInfo.read(db, "DailyEntity");
                if (!expectedDaily.equals(foundDaily)) {
                    return new RoomOpenHelper.ValidationResult(false, "DailyEntity(com.garlerex.connector.commons.db.room.data.DailyEntity).\n Expected:\n" + expectedDaily + "\n Found:\n" + foundDaily);
                }
                // Reaching this line means both tables matched, so the result carries no message.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "d093793dc0e7bb8148e405fbf93025a2", "87cd59f451e637b5b671150d32602d7b");
        // The RoomOpenHelper is installed as the SQLite callback, which makes the factory's helper
        // drive the delegate methods above on create, open and upgrade.
        SupportSQLiteOpenHelper.Configuration helperConfiguration = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build();
        return configuration.sqliteOpenHelperFactory.create(helperConfiguration);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // The two empty maps declare that there are no shadow tables and no view-to-table links.
        // The table names passed here must match those created in createAllTables for change
        // notifications to reach observers.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "EpochEntity", "DailyEntity");
    }

    @Override
    public void clearAllTables() {
        // This throws when called on the main thread unless the database was built to allow
        // main-thread queries.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        // Both DELETE statements run in one transaction, so either both tables are emptied or, if
        // one fails, endTransaction rolls both back.
        try {
            super.beginTransaction();
            db.execSQL("DELETE FROM `EpochEntity`");
            db.execSQL("DELETE FROM `DailyEntity`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and VACUUM run even if a DELETE failed, because they sit in the
            // finally block.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. When this call is nested in an outer
            // transaction, the vacuum is skipped and the deleted rows stay empty space in the
            // file.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto migrations are generated, so the autoMigrationSpecs argument is ignored.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO interface is mapped to the converter classes its generated implementation
        // reports, so Room can check that those converters were supplied.
        HashMap typeConverters = new HashMap();
        typeConverters.put(EpochDao.class, EpochDao_Impl.getRequiredConverters());
        typeConverters.put(DailyDao.class, DailyDao_Impl.getRequiredConverters());
        return typeConverters;
    }
}
