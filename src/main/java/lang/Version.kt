/*
 * Packs major, minor and patch into one integer code, and compares, hashes and tests equality by
 * that code alone; init rejects any component outside 0..255.
 */
package lang

/**
 * A three-part version number packed into a single comparable code.
 */
internal class Version(
        val major: Int,
        val minor: Int,
        val patch: Int
) : Comparable<Version> {
    /**
     * Each part takes its own byte, so 1.3.70 gives 65536 + 768 + 70 = 66374.
     */
    @JvmField
    val code = (major.shl(16)) + (minor.shl(8)) + patch

    companion object {
        val CURRENT = Version(1, 3, 70)
    }

    init {
        require(major in 0..255 &&
                minor in 0..255 &&
                patch in 0..255) { "Version components are out of range: $major.$minor.$patch" }
    }

    /**
     * Codes stay below 2^24, so this subtraction cannot overflow.
     */
    override fun compareTo(other: Version): Int = code - other.code

    override fun equals(other: Any?): Boolean = (this === other) || ((other as? Version)?.code == this.code)

    override fun hashCode(): Int = code

    override fun toString(): String = "$major.$minor.$patch"
}
