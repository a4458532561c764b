/*
 * Expands a picture URL template into three sizes by replacing every case-sensitive "[size]"
 * marker with l, m or s. A URL without the marker yields three identical URLs.
 */
package app.payments

class SizedImageUrls(private val sourceUrl: String): LoginFlow.ImageUrls {

    override val largeUrl: String = sourceUrl.replace("[size]", "l", false)
    override val mediumUrl: String = sourceUrl.replace("[size]", "m", false)
    override val smallUrl: String = sourceUrl.replace("[size]", "s", false)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoginFlow.ImageUrls) return false

        return largeUrl == other.largeUrl && mediumUrl == other.mediumUrl && smallUrl == other.smallUrl
    }

    override fun hashCode(): Int {
        return sourceUrl.hashCode()
    }
}
