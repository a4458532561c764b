package app.platform

/**
 * The logger most files take. Named loggers are declared elsewhere as extensions on
 * Logger2.Companion or Logger2.LogTags, each built once with Logger2.create(tag).
 */
open class Logger2(tag: String) : Logger(tag) {

	override fun withTag(tag: String): Logger2 = Logger2("${this.tag}:$tag")

	/** Receiver for the named loggers that other files declare as extensions. */
	object LogTags

	companion object {
		fun create(tag: String): Logger2 = Logger2(tag)
	}
}
