/*
 * An empty abstract base with a companion object, which SleepResolver extends.
 */
package app.health

abstract class ResolverBase {
    companion object
}
