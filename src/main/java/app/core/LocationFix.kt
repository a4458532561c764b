package app.core

/**
 * A device position in degrees, with its accuracy in metres.
 */
class LocationFix(val longitude: Double, val latitude: Double, val accuracy: Double)
