package app.model

/** The outcome of a NEP request, as the terminal's GLOBAL_STATUS code gives it. */
enum class GlobalStatus(val code: String) {
    SUCCESS("1"), REFUSED("2"), ABORTED("3"), FAILURE("4");

    companion object {
        @JvmStatic
        fun of(code: String?): GlobalStatus = values().firstOrNull { it.code == code } ?: FAILURE
    }
}
