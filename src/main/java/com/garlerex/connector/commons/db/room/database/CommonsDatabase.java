/*
 * An abstract Room database type that adds nothing to RoomDatabase itself.
 */
package com.garlerex.connector.commons.db.room.database;

import androidx.room.RoomDatabase;

public abstract class CommonsDatabase extends RoomDatabase {
}
