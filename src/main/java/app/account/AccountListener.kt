package app.account

/** Listens to the signed-in account for the SDK (bound in the SDK's injector). */
interface AccountListener
