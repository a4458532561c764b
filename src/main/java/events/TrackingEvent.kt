package events

/** A named tracking event with its string properties. */
class TrackingEvent(val name: String, val properties: Map<String, String>)
