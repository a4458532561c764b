package app.model

/** How the terminal picks among the payment servers of a login: the first that answers. */
enum class Attachment { FIRST_ALIVE }
