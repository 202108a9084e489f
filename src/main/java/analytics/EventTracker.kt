package analytics

import logging.Logger
import org.json.JSONObject

/** Records analytics events with their properties in the app log. */
object EventTracker {
    fun track(event: String, properties: JSONObject) {
        Logger.i("EventTracker", "$event: $properties")
    }
}
