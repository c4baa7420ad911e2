/*
 * Implements EpochDao, which has no methods; getRequiredConverters returns an empty, immutable
 * list.
 */
package dao;

import java.util.Collections;
import java.util.List;

public final class EpochDao_Impl implements EpochDao {

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
