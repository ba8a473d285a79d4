/*
 * Serves HTTP requests from lobby web pages. isSupported picks GET or POST requests whose URI
 * starts with one of two prefixes. isOriginAllowed admits a request only when its Origin, or else
 * its Referer, parses as a URI, passes the lobby check and uses the expected scheme. process then
 * reads the request body as a URL, vets it with isTrustedDownloadUrl, and either replies with an
 * empty 200 or starts a session. Every log text, prefix, pattern and content type comes from
 * decodeString, which unmasks entries of a shared string table and caches the results.
 */
package com.jetbrains.rdserver.clientscope

import com.intellij.codeWithMe.configuration.ConfigPathProvider
import com.intellij.codeWithMe.configuration.ConfigurationSource
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteDev.downloader.CodeWithMeClientDownloader
import com.intellij.util.io.host
import com.intellij.util.io.origin
import com.intellij.util.io.referrer
import com.jetbrains.codeWithMe.config.ConfigurationRequest
import com.jetbrains.rd.platform.codeWithMe.users.CodeWithMeSystemSettings
import com.jetbrains.rdserver.binding.SessionLauncher
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.URI
import java.nio.CharBuffer
import kotlin.text.Charsets
import kotlin.text.Regex
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send

@Suppress("SpellCheckingInspection")
class LobbyOriginHandler : HttpRequestHandler() {
  companion object{
    // Masked string table, unpacked once; single entries are unmasked on first use
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(49)

    @JvmField val accessPrefix: String = decodeString(-1361902103, 1361874870, 113354138752051L.toInt())
    @JvmField val rootPath: String = decodeString(-1361902104, 1361876858, 113354138752051L.toInt())
    @JvmField val contentTypeBase: String = decodeString(-1361902089, 1361873737, 113354138752051L.toInt())

    private val log = Logger.getInstance(LobbyOriginHandler::class.java)
    private const val EMPTY = ""

    /**
     * Used with Regex.matches in isTrustedDownloadUrl, so the whole path must fit the pattern, not
     * just a part of it.
     */
    private val urlPattern : Regex = Regex(decodeString(-1361902102, 1361902485, 113354138752051L.toInt()))

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(49)
      // The first call returns the next free index, and the second call starts there, so the two
      // segment runs fill the one 49-entry array back to back with different masks.
      val next = unpackSegments("", 7, 82, strings, 0)
      unpackSegments("", 27, 78, strings, next)
      return strings
    }

    // The blob is a run of segments, each prefixed by its length char (the first length is passed in)
    private fun unpackSegments(blob: String, firstLength: Int, mask: Int, into: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      // Starts at -1 because the loop increments before reading. On the first pass pos becomes 0;
      // on later passes the increment steps past the length char read at the end of the previous
      // pass.
      var pos = -1
      if (blob.isEmpty()) return start
      while (true) {
        pos++
        val chars = blob.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          // Each char is XORed with the segment mask combined with one of seven position masks
          // chosen by j % 7, so chars 0 and 7 of a segment share a mask.
          val positionMask = when (j % 7) {
            0 -> 26; 1 -> 72; 2 -> 88; 3 -> 7; 4 -> 75; 5 -> 103
            else -> 37
          }
          chars[j] = (chars[j].code xor (mask xor positionMask)).toChar()
        }
        into[index++] = String(chars).intern()
        // Trace: with length 3 and pos 0, the segment is chars 0..2 and pos becomes 3. The char at
        // 3 gives the next length, and the next pass starts reading at 4.
        pos += length
        if (pos >= blob.length) return index
        length = blob[pos].code
      }
    }

    private fun decodeString(slotCode: Int, maskSeed: Int, key: Int): String {
      // Only the low 16 bits of the combined value select the slot, so the same three inputs
      // always reach the same slot.
      val slot = (slotCode xor key xor 0xffff91f4.toInt()) and 0xffff
      // A cached result is returned without touching encodedStrings again.
      decodedStrings[slot]?.let { return it }
      // A missing table entry yields an empty result that is not cached, so later calls for that
      // slot repeat this lookup.
      val chars = (encodedStrings[slot] ?: return "").toCharArray()
      // The low byte of the first masked char selects a shift from a table covering 0..254, with
      // else covering 255. The same shift is then subtracted from both mask bytes below.
      val shift = when (chars[0].code and 0xff) {
        0 -> 107; 1 -> 35; 2 -> 17; 3 -> 39; 4 -> 245; 5 -> 118; 6 -> 114; 7 -> 12
        8 -> 16; 9 -> 41; 10 -> 1; 11 -> 0; 12 -> 43; 13 -> 58; 14 -> 5; 15 -> 149
        16 -> 91; 17 -> 32; 18 -> 73; 19 -> 67; 20 -> 53; 21 -> 203; 22 -> 214; 23 -> 165
        24 -> 103; 25 -> 122; 26 -> 221; 27 -> 100; 28 -> 206; 29 -> 248; 30 -> 51; 31 -> 193
        32 -> 185; 33 -> 50; 34 -> 179; 35 -> 117; 36 -> 176; 37 -> 181; 38 -> 83; 39 -> 234
        40 -> 124; 41 -> 199; 42 -> 40; 43 -> 112; 44 -> 190; 45 -> 110; 46 -> 140; 47 -> 93
        48 -> 192; 49 -> 151; 50 -> 224; 51 -> 85; 52 -> 161; 53 -> 89; 54 -> 158; 55 -> 175
        56 -> 82; 57 -> 21; 58 -> 200; 59 -> 19; 60 -> 241; 61 -> 230; 62 -> 119; 63 -> 212
        64 -> 243; 65 -> 63; 66 -> 113; 67 -> 49; 68 -> 70; 69 -> 108; 70 -> 219; 71 -> 236
        72 -> 163; 73 -> 47; 74 -> 65; 75 -> 64; 76 -> 177; 77 -> 139; 78 -> 231; 79 -> 233
        80 -> 194; 81 -> 9; 82 -> 204; 83 -> 48; 84 -> 136; 85 -> 168; 86 -> 178; 87 -> 216
        88 -> 34; 89 -> 171; 90 -> 164; 91 -> 99; 92 -> 102; 93 -> 10; 94 -> 11; 95 -> 46
        96 -> 142; 97 -> 147; 98 -> 131; 99 -> 153; 100 -> 174; 101 -> 235; 102 -> 201; 103 -> 111
        104 -> 37; 105 -> 240; 106 -> 126; 107 -> 156; 108 -> 68; 109 -> 116; 110 -> 6; 111 -> 31
        112 -> 188; 113 -> 38; 114 -> 71; 115 -> 57; 116 -> 75; 117 -> 242; 118 -> 81; 119 -> 77
        120 -> 60; 121 -> 232; 122 -> 134; 123 -> 169; 124 -> 254; 125 -> 155; 126 -> 143; 127 -> 106
        128 -> 26; 129 -> 74; 130 -> 88; 131 -> 94; 132 -> 173; 133 -> 7; 134 -> 227; 135 -> 98
        136 -> 211; 137 -> 225; 138 -> 213; 139 -> 238; 140 -> 120; 141 -> 45; 142 -> 183; 143 -> 215
        144 -> 197; 145 -> 133; 146 -> 62; 147 -> 250; 148 -> 33; 149 -> 152; 150 -> 2; 151 -> 59
        152 -> 218; 153 -> 196; 154 -> 247; 155 -> 42; 156 -> 166; 157 -> 210; 158 -> 222; 159 -> 237
        160 -> 20; 161 -> 128; 162 -> 15; 163 -> 18; 164 -> 3; 165 -> 105; 166 -> 180; 167 -> 97
        168 -> 127; 169 -> 129; 170 -> 80; 171 -> 44; 172 -> 186; 173 -> 160; 174 -> 8; 175 -> 13
        176 -> 121; 177 -> 25; 178 -> 246; 179 -> 28; 180 -> 76; 181 -> 253; 182 -> 87; 183 -> 145
        184 -> 22; 185 -> 150; 186 -> 189; 187 -> 55; 188 -> 135; 189 -> 228; 190 -> 217; 191 -> 92
        192 -> 208; 193 -> 54; 194 -> 220; 195 -> 125; 196 -> 90; 197 -> 23; 198 -> 79; 199 -> 252
        200 -> 205; 201 -> 182; 202 -> 132; 203 -> 123; 204 -> 198; 205 -> 30; 206 -> 162; 207 -> 27
        208 -> 61; 209 -> 209; 210 -> 172; 211 -> 69; 212 -> 14; 213 -> 109; 214 -> 78; 215 -> 141
        216 -> 4; 217 -> 104; 218 -> 249; 219 -> 36; 220 -> 223; 221 -> 226; 222 -> 148; 223 -> 229
        224 -> 96; 225 -> 154; 226 -> 86; 227 -> 184; 228 -> 187; 229 -> 84; 230 -> 52; 231 -> 56
        232 -> 130; 233 -> 144; 234 -> 137; 235 -> 29; 236 -> 244; 237 -> 167; 238 -> 207; 239 -> 195
        240 -> 72; 241 -> 191; 242 -> 239; 243 -> 24; 244 -> 66; 245 -> 157; 246 -> 170; 247 -> 138
        248 -> 146; 249 -> 115; 250 -> 251; 251 -> 202; 252 -> 95; 253 -> 101; 254 -> 159
        else -> 255
      }
      val mixed = maskSeed xor key
      // Worked example: if the low byte of mixed is 3 and the shift is 10, evenMask is 3 - 10 =
      // -7, raised to 249 so it stays in 0..255.
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) evenMask += 256
      // oddMask takes bits 8..15 of mixed the same way; even and odd positions keep separate
      // running masks.
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) oddMask += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          // Rotates the 8-bit mask right by 3 and mixes in the char just decoded, so each output
          // depends on all earlier chars of the same parity. For mask 1 the rotation gives 32
          // before the XOR.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and stored in its slot, so repeated calls return the same instance.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
  override fun isSupported(request: FullHttpRequest): Boolean {
    val stringKey = 49773756832262L.toInt()
    // Reads a registry flag whose key is decoded here, defaulting to true, and turns the whole
    // handler off when it is false.
    if (!Registry.`is`(decodeString(619174680 - 3877, 619174680 + 1116, stringKey), true)){
      return false
    }

    // Any method other than GET or POST is rejected before the URI is looked at.
    var result = request.method() in arrayOf(HttpMethod.GET, HttpMethod.POST)

    if (!result) return false
    // Either of two decoded URI prefixes is enough; the second is checked only when the first
    // fails.
    result = request.uri().startsWith(decodeString(619174680 - 3879, -619174680 - 9337, stringKey))

    if (result) return true

    return request.uri().startsWith(decodeString(619174680 - 3873, 619174680 + 9046, stringKey))
  }

  override fun isOriginAllowed(request: HttpRequest): OriginCheckResult {
    val stringKey = 47006104122761L.toInt()
    // Origin wins; Referer is used only when the request has no Origin header.
    val origin = request.origin ?: request.referrer

    // A request carrying neither header is refused outright.
    if (origin == null){
      log.warn(decodeString(-1982040540 - -28246, -1982040540 - -24665, stringKey))

      return OriginCheckResult.FORBID
    }

    val workingOrigin = origin.trimEnd(*charArrayOf())

    val host = request.host
    log.debug("${decodeString(-1982040540 - -28241, -1982040540 - -3694, stringKey)}$host${decodeString(-1982040540 - -28240, 1982040540 - 12188, stringKey)}$workingOrigin")

    val originUri: URI
    // A value that URI cannot parse is logged with the exception and refused.
    try {
      originUri = URI(workingOrigin)
    }
    catch (e: Throwable) {
      log.warn("${decodeString(-1982040540 - -28243, -1982040540 - -8352, stringKey)}$workingOrigin", e)

      return OriginCheckResult.FORBID
    }

    // The lobby check runs before the scheme check, so a foreign origin is refused with only
    // isLobbyOrigin's warning.
    if (!isLobbyOrigin(originUri)){
      return OriginCheckResult.FORBID
    }

    // The scheme must equal one decoded value exactly. A URI with no scheme gives null here and is
    // refused as well.
    if (originUri.scheme != decodeString(-1982040540 - -28242, -1982040540 - -4189, stringKey)) {
      val scheme = originUri.scheme
      log.warn("${decodeString(-1982040540 - -28237, 1982040540 - 18061, stringKey)}$scheme${decodeString(-1982040540 - -28236, -1982040540 - -28609, stringKey)}$originUri${decodeString(-1982040540 - -28239, -1982040540 - -27657, stringKey)}")
      return OriginCheckResult.FORBID
    }

    log.info("${decodeString(-1982040540 - -28238, 1982040540 - 27116, stringKey)}$workingOrigin")
    // ALLOW is reached only after the header, parse, lobby and scheme checks all pass.
    return OriginCheckResult.ALLOW
  }

  private fun isLobbyOrigin(requestOriginUri: URI): Boolean {
    val stringKey = 20813510607347L.toInt()
    val lobbyUrl = CodeWithMeSystemSettings.lobbyUrl
    // An explicitly set lobby URL replaces the domain check entirely: a mismatch here returns
    // false without consulting wellKnownLobbyServersDomains.
    if (lobbyUrl.isSetExplicitly) {
      val serverUrlString = lobbyUrl.serverURL.toString()
      if (matchesServerUrl(requestOriginUri.toString(), serverUrlString)) {
        return true
      }
      log.warn("${decodeString(-99088920 - 30162, -99088920 - 17269, stringKey)}$serverUrlString${decodeString(-99088920 - 30163, 99088920 + 22722, stringKey)}$requestOriginUri")

      return false
    }

    // Without an explicit setting only the origin host is checked, and it must be contained in
    // wellKnownLobbyServersDomains; scheme, port and path play no part.
    val originDomain = requestOriginUri.host
    if (originDomain in CodeWithMeSystemSettings.wellKnownLobbyServersDomains) {
      return true
    }

    log.warn("${decodeString(-99088920 - 30164, -99088920 - 26931, stringKey)}$originDomain")

    return false
  }

  private fun matchesServerUrl(uri: String, serverUrl: String): Boolean {
    // The match must stop at a boundary. With server URL "abc", both "abc" and "abc/x" match,
    // while "abcd" does not because 'd' is not '/', '?' or '#'. A server URL ending in '/' already
    // carries its boundary, so the prefix alone suffices.
    if (!uri.startsWith(serverUrl)) return false
    if (uri.length == serverUrl.length || serverUrl.endsWith('/')) return true
    return uri[serverUrl.length] in "/?#"
  }
  /**
   * Accepts a URL only when it passes, in this order, parsing, the lobby check, the whole-path
   * pattern and the check on the configuration it serves. Each failure logs a warning and returns
   * false.
   */
  private fun isTrustedDownloadUrl(url: String): Boolean
  {
    val stringKey = 46485961370430L.toInt()
    log.info("${decodeString(-1530299682, 1530308157, stringKey)}$url")

    val uri: URI
    try {
      uri = URI(url)
    } catch (e: Throwable) {
      log.warn("${decodeString(-1530299681, -1530308366, stringKey)}$url", e)
      return false
    }

    // The local checks run first, so only URLs on a lobby origin with a matching path ever reach
    // the configuration load below.
    if (!isLobbyOrigin(uri))
      return false

    val path = uri.path.trimStart(*charArrayOf())
    if (!urlPattern.matches(path)) {
      log.warn("${decodeString(-1530299683, 1530325887, stringKey)}$url${decodeString(-1530299694, -1530328655, stringKey)}${urlPattern.pattern}${decodeString(-1530299693, 1530298581, stringKey)}$path")
      return false
    }

    // now let's try to load the configuration from the given url:
    try {
      // The current build string and the local config path go with the request, and only the first
      // component of the result is used.
      val jetProductBuild = ApplicationInfo.getInstance().build.toString()
      val config = ConfigurationSource.fromUrl(uri, ConfigurationRequest(jetProductBuild, ConfigPathProvider.configPath())).first


      // Both the client and the JRE download URLs must pass the downloader's check. The client URL
      // is checked first, and a failure there skips the JRE check.
      if (!CodeWithMeClientDownloader.isValidDownloadUrl(config.clientDownloadUrl())) {
        log.warn("${decodeString(-1530299690, 1530312781, stringKey)}${config.clientDownloadUrl()}")
        return false
      }
      if (!CodeWithMeClientDownloader.isValidDownloadUrl(config.jreDownloadUrl())) {
        log.warn("${decodeString(-1530299689, 1530330222, stringKey)}${config.jreDownloadUrl()}")
        return false
      }

      return true
    } catch (e: Throwable) {
      log.warn("${decodeString(-1530299692, 1530311508, stringKey)}$url${decodeString(-1530299691, -1530317366, stringKey)}${e.message}", e)
      return false
    }
  }


  /**
   * Both branches read the whole request body as UTF-8 and treat it as the URL to check. The
   * branch is chosen by URI prefix, and the first match wins.
   */
  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    val stringKey = 79091170990993L.toInt()
    if (request.uri().startsWith(decodeString(651774535, -651775289, stringKey)))
    {
      val config = request.content().toString(Charsets.UTF_8)
      log.info("${decodeString(651774534, -651768511, stringKey)}$config")
      if (isTrustedDownloadUrl(config)) {
        // Replies 200 with an empty body and a decoded content type; nothing else is done for this
        // prefix.
        val buffer = ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(EMPTY), Charsets.UTF_8)
        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, buffer)
        response.headers()[HttpHeaderNames.CONTENT_TYPE] = decodeString(651774528, 651772866, stringKey)
        response.send(context.channel(), request)
        return true
      }
    }
    else if (request.uri().startsWith(decodeString(651774530, 651780111, stringKey))) {
      val config = request.content().toString(Charsets.UTF_8)
      log.info("${decodeString(651774541, -651787364, stringKey)}$config")

      if (isTrustedDownloadUrl(config)) {
        // The launch call is made before the 200 status is sent, so the reply follows it.
        SessionLauncher().launch(null, config)
        HttpResponseStatus.OK.send(context.channel(), request)
        return true
      }
    }
    // Reached when neither prefix matches or the URL check fails; no response is written here.
    return false
  }
}
