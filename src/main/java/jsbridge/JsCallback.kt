package jsbridge

/** Sends a script to the game page. */
interface JsCallback {
    fun send(script: String)
}
