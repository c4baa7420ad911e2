package com.garlerex.connector.commons.db.room.database;

import androidx.room.i0_2;
import androidx.room.i_2;
import androidx.room.j0_2;
import androidx.room.p_2;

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
import o0.g_2;
import o0.h_2;

public final class CommonsDatabase_Impl extends CommonsDatabase {

    @Override
    public h_2 h(i_2 configuration) {
        j0_2 openHelper = new j0_2(configuration, new j0_2.a_2(1) {
            @Override
            public void a(g_2 db) {
                // Column names, types and NOT NULL flags here must match the expected map in g().
                // Any difference makes g() report a mismatch for EpochEntity.
                db.i("CREATE TABLE IF NOT EXISTS `EpochEntity` (`userId` TEXT NOT NULL, `startTimestamp` INTEGER NOT NULL, `endTimestamp` INTEGER, `dataSourceType` INTEGER NOT NULL, `type` INTEGER NOT NULL, `valueType` INTEGER NOT NULL, `doubleValue` REAL, `longValue` INTEGER, `booleanValue` INTEGER, `dateValue` INTEGER, `stringValue` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                // This must stay in step with dailyColumns in g() in the same way as the
                // EpochEntity statement above.
                db.i("CREATE TABLE IF NOT EXISTS `DailyEntity` (`userId` TEXT NOT NULL, `day` INTEGER NOT NULL, `dataSourceType` INTEGER NOT NULL, `type` INTEGER NOT NULL, `valueType` INTEGER NOT NULL, `doubleValue` REAL, `longValue` INTEGER, `booleanValue` INTEGER, `dateValue` INTEGER, `stringValue` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                db.i("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id with INSERT OR REPLACE keeps room_master_table at one row,
                // overwritten on each run. The same hash string is passed to the j0_2 constructor
                // below, so change both together.
                db.i("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd093793dc0e7bb8148e405fbf93025a2')");
            }

            @Override
            public void b(g_2 db) {
                // Both tables are dropped before the entries in f are called, so those entries see
                // the database without them. A null f skips the notification but not the drops.
                db.i("DROP TABLE IF EXISTS `EpochEntity`");
                db.i("DROP TABLE IF EXISTS `DailyEntity`");
                if (CommonsDatabase_Impl.this.f != null) {
                    int size = CommonsDatabase_Impl.this.f.size();
                    for (int i = 0; i < size; i++) {
                        ((i0_2.b_2) CommonsDatabase_Impl.this.f.get(i)).b(db);
                    }
                }
            }

            @Override
            public void c(g_2 db) {
                // Entries in f are called in list order, and a null list is skipped.
                if (CommonsDatabase_Impl.this.f != null) {
                    int size = CommonsDatabase_Impl.this.f.size();
                    for (int i = 0; i < size; i++) {
                        ((i0_2.b_2) CommonsDatabase_Impl.this.f.get(i)).a(db);
                    }
                }
            }

            @Override
            public void d(g_2 db) {
                // a is set before t(db) and the callbacks run, so anything they reach through this
                // instance already sees this db.
                CommonsDatabase_Impl.this.a = db;
                CommonsDatabase_Impl.this.t(db);
                if (CommonsDatabase_Impl.this.f != null) {
                    int size = CommonsDatabase_Impl.this.f.size();
                    for (int i = 0; i < size; i++) {
                        ((i0_2.b_2) CommonsDatabase_Impl.this.f.get(i)).c(db);
                    }
                }
            }

            @Override
            public void e(g_2 db) {
            }

            @Override
            public void f(g_2 db) {
                m0.c_2.a(db);
            }

            // Compares the expected table layouts with the ones found in the database.
            @Override
            public j0_2.b_2 g(g_2 db) {
                // Capacity 12 matches the twelve EpochEntity columns. The third argument is true
                // exactly where the CREATE statement says NOT NULL, and the fourth is 1 only for
                // id, the primary key.
                HashMap<String, m0.g_2.a_2> epochColumns = new HashMap<>(12);
                epochColumns.put("userId", new m0.g_2.a_2("userId", "TEXT", true, 0, null, 1));
                epochColumns.put("startTimestamp", new m0.g_2.a_2("startTimestamp", "INTEGER", true, 0, null, 1));
                epochColumns.put("endTimestamp", new m0.g_2.a_2("endTimestamp", "INTEGER", false, 0, null, 1));
                epochColumns.put("dataSourceType", new m0.g_2.a_2("dataSourceType", "INTEGER", true, 0, null, 1));
                epochColumns.put("type", new m0.g_2.a_2("type", "INTEGER", true, 0, null, 1));
                epochColumns.put("valueType", new m0.g_2.a_2("valueType", "INTEGER", true, 0, null, 1));
                epochColumns.put("doubleValue", new m0.g_2.a_2("doubleValue", "REAL", false, 0, null, 1));
                epochColumns.put("longValue", new m0.g_2.a_2("longValue", "INTEGER", false, 0, null, 1));
                epochColumns.put("booleanValue", new m0.g_2.a_2("booleanValue", "INTEGER", false, 0, null, 1));
                epochColumns.put("dateValue", new m0.g_2.a_2("dateValue", "INTEGER", false, 0, null, 1));
                epochColumns.put("stringValue", new m0.g_2.a_2("stringValue", "TEXT", false, 0, null, 1));
                epochColumns.put("id", new m0.g_2.a_2("id", "INTEGER", true, 1, null, 1));
                HashSet<m0.g_2.b_2> epochForeignKeys = new HashSet<>(0);
                HashSet<m0.g_2.d_2> epochIndices = new HashSet<>(0);
                m0.g_2 expectedEpoch = new m0.g_2("EpochEntity", epochColumns, epochForeignKeys, epochIndices);
                m0.g_2 foundEpoch = m0.g_2.a(db, "EpochEntity");
                // This returns on the first mismatching table, so DailyEntity is not checked when
                // EpochEntity already differs.
                if (!expectedEpoch.equals(foundEpoch)) {
                    return new j0_2.b_2(false, "EpochEntity(com.garlerex.connector.commons.db.room.data.EpochEntity).\n Expected:\n" + expectedEpoch + "\n Found:\n" + foundEpoch);
                }
                // Capacity 11, one less than EpochEntity, because day replaces startTimestamp and
                // endTimestamp.
                HashMap<String, m0.g_2.a_2> dailyColumns = new HashMap<>(11);
                dailyColumns.put("userId", new m0.g_2.a_2("userId", "TEXT", true, 0, null, 1));
                dailyColumns.put("day", new m0.g_2.a_2("day", "INTEGER", true, 0, null, 1));
                dailyColumns.put("dataSourceType", new m0.g_2.a_2("dataSourceType", "INTEGER", true, 0, null, 1));
                dailyColumns.put("type", new m0.g_2.a_2("type", "INTEGER", true, 0, null, 1));
                dailyColumns.put("valueType", new m0.g_2.a_2("valueType", "INTEGER", true, 0, null, 1));
                dailyColumns.put("doubleValue", new m0.g_2.a_2("doubleValue", "REAL", false, 0, null, 1));
                dailyColumns.put("longValue", new m0.g_2.a_2("longValue", "INTEGER", false, 0, null, 1));
                dailyColumns.put("booleanValue", new m0.g_2.a_2("booleanValue", "INTEGER", false, 0, null, 1));
                dailyColumns.put("dateValue", new m0.g_2.a_2("dateValue", "INTEGER", false, 0, null, 1));
                dailyColumns.put("stringValue", new m0.g_2.a_2("stringValue", "TEXT", false, 0, null, 1));
                dailyColumns.put("id", new m0.g_2.a_2("id", "INTEGER", true, 1, null, 1));
                HashSet<m0.g_2.b_2> dailyForeignKeys = new HashSet<>(0);
                HashSet<m0.g_2.d_2> dailyIndices = new HashSet<>(0);
                m0.g_2 expectedDaily = new m0.g_2("DailyEntity", dailyColumns, dailyForeignKeys, dailyIndices);
                m0.g_2 foundDaily = m0.g_2.a(db, "DailyEntity");
                if (!expectedDaily.equals(foundDaily)) {
                    return new j0_2.b_2(false, "DailyEntity(com.garlerex.connector.commons.db.room.data.DailyEntity).\n Expected:\n" + expectedDaily + "\n Found:\n" + foundDaily);
                }
                // This is reached only when both tables match their expected layout.
                return new j0_2.b_2(true, null);
            }
        }, "d093793dc0e7bb8148e405fbf93025a2", "87cd59f451e637b5b671150d32602d7b");
        h_2.b_2 helperConfiguration = h_2.b_2.a(configuration.b).c(configuration.c).b(openHelper).a();
        return configuration.a.a(helperConfiguration);
    }

    @Override
    public p_2 g() {
        // These table names must match the tables created above.
        return new p_2(this, new HashMap(0), new HashMap(0), "EpochEntity", "DailyEntity");
    }

    @Override
    public List<l0.b_2> j(Map<Class<? extends l0.a_2>, l0.a_2> autoMigrationSpecs) {
        // This returns an empty list whatever autoMigrationSpecs holds.
        return Arrays.asList(new l0.b_2[0]);
    }

    @Override
    public Set<Class<? extends l0.a_2>> n() {
        // A new empty set is returned on each call.
        return new HashSet<>();
    }

    @Override
    public Map<Class<?>, List<Class<?>>> o() {
        HashMap hashMap = new HashMap();
        // Each DAO class is keyed to the converter classes its implementation reports.
        hashMap.put(EpochDao.class, EpochDao_Impl.getRequiredConverters());
        hashMap.put(DailyDao.class, DailyDao_Impl.getRequiredConverters());
        return hashMap;
    }
}
