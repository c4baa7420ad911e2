/*
 * Supplies the fixed version 1.6.21 that becomes Version.latest.
 */
package app.common

internal object VersionFactory {

    @JvmStatic
    fun create(): Version {
        return Version(1, 6, 21)
    }
}
