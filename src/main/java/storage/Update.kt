package storage

/**
 * One reader update answer from the backend, as the storage's update cache keeps it: its
 * conversation context (key), the commands for the reader (pages) and the tag of the request it
 * answers.
 */
typealias Update = app.storage2.CacheEntry

/**
 * Keeps the last update answer per reader tag: the storage's update cache.
 */
typealias UpdateStore = app.storage2.Cache
