/*
 * Sends JSON HTTP requests to the address in Store.server and returns the reply parsed as a
 * JSONObject. req delegates to reqT with a 15-second read timeout. reqT opens the connection, adds
 * auth and client-description headers, and writes the optional body. It then reads the response
 * stream and turns non-2xx codes, I/O errors and JSON errors into RuntimeException. The model, OS
 * and maker header values are URL-encoded through enc once, on first use, and then cached.
 */
package cc.galvevo.quiz.parent

import android.os.Build
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

object Api {
    /**
     * Lazy, so Build is read and encoded only once. Encoding keeps spaces header-safe, so "Acme
     * Phone 5" is sent as "Acme+Phone+5".
     */
    private val model: String by lazy {
        enc((Build.MANUFACTURER + " " + Build.MODEL).trim())
    }
    private val os: String by lazy {
        enc("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
    }
    private val maker: String by lazy { enc(Build.MANUFACTURER) }

    /**
     * Sent as-is on every request, so it must already be encoded by whoever assigns it. Until then
     * the header value is empty.
     */
    var market = ""

    fun req(method: String, path: String, body: JSONObject? = null): JSONObject {
        return reqT(method, path, body, 15000)
    }

    fun reqT(method: String, path: String, body: JSONObject?, readTimeout: Int): JSONObject {
        var c: HttpURLConnection? = null
        try {
            // The path is concatenated directly onto Store.server with nothing inserted between
            // them.
            c = URL(Store.server + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 10000
            c.readTimeout = readTimeout
            val token = Store.familyToken
            // The auth headers are sent only when the stored token is non-empty, so an empty token
            // means the request goes without that header.
            if (token.isNotEmpty()) {
                c.setRequestProperty("Authorization", "Bearer $token")
            }
            val accountToken = Store.accountToken
            if (accountToken.isNotEmpty()) {
                c.setRequestProperty("X-Account-Token", accountToken)
            }
            c.setRequestProperty("X-Client-Id", Store.clientId)
            c.setRequestProperty("X-Client-Model", model)
            c.setRequestProperty("X-Client-Os", os)
            c.setRequestProperty("X-Client-Maker", maker)
            c.setRequestProperty("X-Client-Market", market)
            c.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)

            if (!Store.deviceFp.isEmpty()) {
                c.setRequestProperty("X-Device-Fp", Store.deviceFp)
            }
            // The Content-Type header must be set before outputStream is opened, because headers
            // cannot be changed once the connection has connected.
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use {
                    it.write(body.toString().toByteArray(StandardCharsets.UTF_8))
                }
            }
            // Reading responseCode completes the request and blocks until the status arrives. For
            // non-2xx codes errorStream may be null, in which case resp stays empty.
            val code = c.responseCode
            val stream = if (code >= 200 && code < 300) c.inputStream else c.errorStream
            var resp = ""
            if (stream != null) {
                BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { br ->
                    val sb = StringBuilder()
                    val buf = CharArray(8192)
                    var n: Int
                    while (br.read(buf).also { n = it } != -1) {
                        sb.append(buf, 0, n)
                    }
                    resp = sb.toString()
                }
            }
            // The message is the JSON "error" field when present and non-empty; otherwise it is
            // the fallback with the code. For example, a 503 with body "oops" fails to parse, so
            // the message ends with 503.
            if (code < 200 || code >= 300) {
                var msg: String? = null
                try {
                    msg = JSONObject(resp).optString("error")
                } catch (_: Exception) {
                }
                throw RuntimeException(if (msg?.isNotEmpty() == true) msg else "服务器返回 $code")
            }
            // A blank 2xx body yields an empty object instead of a parse error. A body that is not
            // a JSON object throws JSONException, which is wrapped below.
            return if (resp.trim().isEmpty()) JSONObject() else JSONObject(resp)
        } catch (e: IOException) {
            throw RuntimeException(e)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        } finally {
            c?.disconnect()
        }
    }

    fun enc(s: String): String {
        try {
            return URLEncoder.encode(s, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            throw RuntimeException(e)
        }
    }
}
