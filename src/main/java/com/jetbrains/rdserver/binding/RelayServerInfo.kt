/*
 * Fetches the relay's answer for a new session with one blocking HTTP GET to the configured relay
 * address. The body is in Java properties form and is read into a RelayServerInfo.
 */
package com.jetbrains.rdserver.binding

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.SessionResponse
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Properties

// What the relay answers for a new session: the session, the guests' link, the TURN credentials and the STUN/TURN servers
class RelayServerInfo(
    val sessionResponse: SessionResponse,
    val link: URI,
    val turnServerUrl: String,
    val turnServerUsername: String,
    val turnServerPassword: String,
    val servers: List<String>
) {
    companion object {
        // The relay's address is the setting rdserver.relay.url
        fun request(project: Project): RelayServerInfo {
            // The setting must be set; a null address fails here before any request is sent.
            val request = HttpRequest.newBuilder(URI(System.getProperty("rdserver.relay.url"))).build()
            val body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
            val answer = Properties().apply { load(body.reader()) }
            // A missing key reads as null, which fails the link and servers fields. servers is
            // split on commas with no trimming, so "a, b" gives "a" and " b".
            return RelayServerInfo(
                SessionResponse(answer.getProperty("sessionId"), answer.getProperty("telephonySession")),
                URI(answer.getProperty("link")),
                answer.getProperty("turnServerUrl"),
                answer.getProperty("turnServerUsername"),
                answer.getProperty("turnServerPassword"),
                answer.getProperty("servers").split(',')
            )
        }
    }
}
