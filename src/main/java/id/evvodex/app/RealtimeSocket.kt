/*
 * Keeps at most one WebSocket open, shared by every registered Listener. connect adds a listener
 * and opens the socket when socket is null. Incoming frames are parsed into a type and payload and
 * posted to the main thread. Close and failure callbacks go through dropped, which clears socket
 * and notifies onState(false), so a later connect opens a new one.
 */
package id.evvodex.app

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Soket realtime ke backend (BASE + /ws). Frame server: {"type": ..., "payload": {...}}.
 * Event dan perubahan status sampai ke listener di main thread.
 */
object RealtimeSocket {
    interface Listener {
        fun onEvent(type: String, payload: JSONObject)
        fun onState(connected: Boolean)
    }

    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write set, so iterating on the main thread works on a snapshot while other threads
     * add or remove listeners. Registering the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    private var socket: WebSocket? = null

    /** Adds the listener; opens the socket when none is open yet. */
    @Synchronized
    fun connect(listener: Listener) {
        listeners += listener
        if (socket != null) return
        val req = Request.Builder().url(ApiClient.BASE.replaceFirst("http", "ws") + "/ws")
            .header("Authorization", "Bearer ${ApiClient.accessToken}").build()
        socket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = state(true)
            override fun onMessage(webSocket: WebSocket, text: String) {
                val j = JSONObject(text)
                // A frame without a "payload" object is delivered with an empty JSONObject.
                val type = j.optString("type"); val payload = j.optJSONObject("payload") ?: JSONObject()
                main.post { listeners.forEach { it.onEvent(type, payload) } }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with a normal close (code 1000), then handles it as a
                // drop.
                webSocket.close(1000, null); dropped(webSocket)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
        })
    }

    /** Stops one listener without closing the socket. */
    fun removeListener(listener: Listener) { listeners -= listener }

    @Synchronized
    fun disconnect() {
        socket?.close(1000, null); socket = null
        listeners.clear()
    }

    @Synchronized
    private fun dropped(ws: WebSocket) {
        // Ignores callbacks from a socket that has already been replaced or closed by disconnect,
        // so a stale socket cannot clear the current one.
        if (socket !== ws) return
        socket = null
        state(false)
    }

    private fun state(connected: Boolean) { main.post { listeners.forEach { it.onState(connected) } } }
}
