/*
 * An interface that declares no methods; EpochDao_Impl implements it.
 */
package dao;

public interface EpochDao {
}
