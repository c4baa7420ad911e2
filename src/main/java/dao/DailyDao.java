/*
 * An interface that declares no methods; DailyDao_Impl implements it.
 */
package dao;

public interface DailyDao {
}
