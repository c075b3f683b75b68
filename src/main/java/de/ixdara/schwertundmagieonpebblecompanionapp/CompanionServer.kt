/*
 * Runs a small NanoHTTPD web server that answers three paths: /time, /key and /screen. The
 * constructor's callbacks connect it to the app: it reports fetched times, forwards key names and
 * reads the current screen text. Any other path gets 404. NanoHTTPD serves requests on its own
 * threads, so every callback runs off the caller's thread.
 */
package de.ixdara.schwertundmagieonpebblecompanionapp

import fi.iki.elonen.NanoHTTPD
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class CompanionServer(
    port: Int,
    private val timeFormat: SimpleDateFormat,
    private val onTimeFetched: (String) -> Unit,
    private val onKey: (String) -> Unit,
    private val getScreenText: () -> String,
) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        val response = when (session.uri) {
            "/time" -> {
                // SimpleDateFormat is not thread-safe, so concurrent requests share it only under
                // its lock.
                val timeStr = synchronized(timeFormat) { timeFormat.format(Date()) }
                onTimeFetched(timeStr)
                // The time goes into the JSON as it stands; with an "HH:mm" format the body is
                // {"time":"14:05"}.
                newFixedLengthResponse(
                    Response.Status.OK, "application/json",
                    """{"time":"$timeStr"}"""
                )
            }
            "/key" -> {
                // A missing or empty cmd is not forwarded, but the answer is still "ok".
                val cmd = session.parameters["cmd"]?.firstOrNull() ?: ""
                if (cmd.isNotEmpty()) {
                    onKey(cmd)
                }
                newFixedLengthResponse(Response.Status.OK, "text/plain", "ok")
            }
            "/screen" -> {
                // JSONObject escapes quotes and line breaks in the screen text.
                val json = JSONObject().put("text", getScreenText()).toString()
                newFixedLengthResponse(Response.Status.OK, "application/json", json)
            }
            else -> newFixedLengthResponse(
                Response.Status.NOT_FOUND, "text/plain", "not found"
            )
        }
        // Allow browser-based clients from any origin to call the server
        response.addHeader("Access-Control-Allow-Origin", "*")
        return response
    }
}
