package app.model

/** How the terminal picks among the payment servers of a login ([id] as the web-service client takes it): the first that answers. */
enum class Attachment(@JvmField val id: Int) { FIRST_ALIVE(1) }
