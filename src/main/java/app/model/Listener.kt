package app.model

/** Marks the NEP client's messages that can be handed to its listeners. */
interface Listener
