/*
 * Implements DailyDao, which has no methods; getRequiredConverters returns an empty, immutable
 * list.
 */
package dao;

import java.util.Collections;
import java.util.List;

public final class DailyDao_Impl implements DailyDao {

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
