/*
 * Represents a three-part version packed into one Int, which ordering, equality and hashing all
 * rely on; latest is built once by VersionFactory when the companion initializes.
 */
package app.common

/**
 * A version made of major, minor and patch numbers.
 */
class Version(
    val major: Int,
    val minor: Int,
    val patch: Int
) : Comparable<Version> {

    private val code = pack(major, minor, patch)

    companion object {
        @JvmField
        val latest = VersionFactory.create()
    }

    private fun pack(major: Int, minor: Int, patch: Int): Int {
        require(major in 0..0xFF && minor in 0..0xFF && patch in 0..0xFF) {
            "Version components are out of range: $major.$minor.$patch"
        }
        // Each part takes one byte, so 1.6.21 packs to 65536 + 1536 + 21 = 67093.
        return (major shl 16) + (minor shl 8) + patch
    }

    override fun compareTo(other: Version): Int {
        return code - other.code
    }

    override fun equals(other: Any?): Boolean {
        return this === other || (other as? Version)?.code == this.code
    }

    override fun hashCode(): Int {
        return code
    }

    override fun toString(): String =
        "$major.$minor.$patch"
}
