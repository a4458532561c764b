package app.auth3

import java.util.Locale

/**
 * Splits [UserInfo.localeTag] at '_' (dropping trailing empty parts) and uses the first two parts
 * as language and country.
 */
fun UserInfo.toLocale() : Locale = this.localeTag.split("_").let {
    val temp: List<String> = if (it.isNotEmpty()) {
        it.listIterator(it.size).run {
            while (hasPrevious()) {
                if (previous().isNotEmpty()) {
                    // For example, "en_US__" keeps ["en", "US"].
                    return@run it.take(nextIndex() + 1)
                }
            }

            emptyList()
        }
    } else {
        emptyList()
    }

    temp.toTypedArray()
}.let {
    // Missing parts, e.g. for "en" or "", are taken as empty.
    Locale(it.getOrElse(0) { "" }, it.getOrElse(1) { "" })
}
