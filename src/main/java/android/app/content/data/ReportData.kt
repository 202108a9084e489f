package android.app.content.data

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import org.json.JSONObject
import java.util.UUID

/** One report for the report server; stored as JSON until the server has taken it. */
class ReportData(var event_type: String, var message: String) {
    var event_id: String = UUID.randomUUID().toString()
    var user_id: String = ""
    var need_log = false
    var need_network = false
    @field:JsonAdapter(JsonObjectAdapter::class)
    var extra: JSONObject? = null
    /** The presigned key of the uploaded log archive. */
    var url: String = ""
    var channel: String = ""
    var id: String = ""
    var email: String = ""

    /** A feedback from the form: the player's id and email with the message. */
    constructor(id: String, email: String, message: String) : this("", message) {
        this.id = id
        this.email = email
    }
}

/** Writes a JSONObject as the JSON it holds, and reads it back. */
class JsonObjectAdapter : TypeAdapter<JSONObject>() {
    override fun write(out: JsonWriter, value: JSONObject?) {
        if (value == null) out.nullValue() else out.jsonValue(value.toString())
    }

    override fun read(reader: JsonReader): JSONObject = JSONObject(JsonParser.parseReader(reader).toString())
}
