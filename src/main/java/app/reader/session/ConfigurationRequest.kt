package app.reader.session

/**
 * What a reader configuration run is started with (ReaderConfigurationEvent.Start).
 */
interface ConfigurationRequest
