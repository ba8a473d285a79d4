/*
 * Runs a polling loop, bound to a lifetime, that rescans listening ports and hands each result to
 * the watcher. If lsof is unavailable, run warns, notifies the watcher once and returns without
 * looping. Otherwise each pass waits until a value arrives on the watcher's reset channel or its
 * current backoff elapses, then scans, updates the watcher's state and pauses one second. Log text
 * comes from a companion string table that is unpacked at class load and decoded lazily by index.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select

/**
 * The watcher supplies the reset channel, the backoff, the scan and the state update; the lifetime
 * only decides whether another pass starts.
 */
internal class PortWatchLoop(private val watcher: UnixPortForwardingProcessWatcher, private val lifetime: Lifetime) {
  suspend fun run() {
    // Scanning depends on lsof, so without it the method exits before the first pass.
    if (!PortInfoUtil.isLsofAvailable()) {
      UnixPortForwardingProcessWatcher.logger.warn(decodeString(1529980110 + 742, -1529980110 - 11350, 97829235090487L.toInt()))
      watcher.notifyLsofUnavailableIfNeeded()
      return
    }

    // The lifetime is checked once per pass, so a pass that has already started still completes
    // its scan and update.
    while (lifetime.isAlive) {
      // takeIf skips decoding the message when trace logging is off.
      UnixPortForwardingProcessWatcher.logger.takeIf { it.isTraceEnabled }?.trace(decodeString(1529980110 + 743, 1529980110 + 19119, 97829235090487L.toInt()))

      // Wait for either a counter reset or the current backoff to elapse
      select<Unit> {
        // The received value is discarded; its arrival only cuts the wait short.
        watcher.resetCounterChannel.onReceive { }

        // The backoff is read again on every pass, so a new value set by the watcher applies from
        // the next wait.
        onTimeout(watcher.currentBackoff) { }
      }

      val listeners = watcher.scanPortsOnce()
      // The fresh scan result goes straight into the watcher's state.
      watcher.updateState(listeners)

      if (UnixPortForwardingProcessWatcher.logger.isTraceEnabled) {
        UnixPortForwardingProcessWatcher.logger.trace(decodeString(1529980110 + 744, 1529980110 + 14373, 97829235090487L.toInt()))
      }
      // This fixed pause means scans run at least one second apart, even when reset values are
      // already queued.
      delay(1000)
    }
  }

  companion object {
    private var encodedStrings = arrayOfNulls<String>(0)
    private var decodedStrings = arrayOfNulls<String>(0)

    // Decodes an entry of the string table once and caches the result
    private fun decodeString(keyA: Int, keyB: Int, salt: Int): String {
      // The low 16 bits give the index, which must lie within the cache array's bounds.
      val index = (keyA xor salt xor 0xffffc383.toInt()) and 0xFFFF
      if (decodedStrings[index] == null) {
        // A missing entry yields an empty string that is not cached.
        val encodedChars = (encodedStrings.getOrNull(index) ?: return "").toCharArray()
        // The low byte of the first character selects the shift from a fixed 256-entry table.
        val shift = when (encodedChars[0].code and 255) { 0 -> 247 1 -> 200 2 -> 129 3 -> 143 4 -> 209 5 -> 67 6 -> 26 7 -> 28 8 -> 81 9 -> 0 10 -> 208 11 -> 211 12 -> 139 13 -> 90 14 -> 22 15 -> 166 16 -> 34 17 -> 186 18 -> 31 19 -> 18 20 -> 98 21 -> 225 22 -> 41 23 -> 153 24 -> 244 25 -> 91 26 -> 213 27 -> 150 28 -> 122 29 -> 114 30 -> 159 31 -> 136 32 -> 44 33 -> 222 34 -> 15 35 -> 45 36 -> 99 37 -> 173 38 -> 232 39 -> 66 40 -> 234 41 -> 61 42 -> 7 43 -> 202 44 -> 246 45 -> 239 46 -> 88 47 -> 243 48 -> 119 49 -> 192 50 -> 155 51 -> 253 52 -> 198 53 -> 123 54 -> 104 55 -> 206 56 -> 58 57 -> 135 58 -> 210 59 -> 47 60 -> 131 61 -> 92 62 -> 219 63 -> 3 64 -> 176 65 -> 223 66 -> 89 67 -> 10 68 -> 189 69 -> 142 70 -> 43 71 -> 106 72 -> 180 73 -> 157 74 -> 64 75 -> 217 76 -> 132 77 -> 27 78 -> 2 79 -> 85 80 -> 105 81 -> 134 82 -> 113 83 -> 9 84 -> 17 85 -> 137 86 -> 50 87 -> 56 88 -> 57 89 -> 95 90 -> 11 91 -> 124 92 -> 144 93 -> 82 94 -> 191 95 -> 72 96 -> 252 97 -> 194 98 -> 178 99 -> 42 100 -> 190 101 -> 152 102 -> 46 103 -> 77 104 -> 231 105 -> 224 106 -> 147 107 -> 115 108 -> 179 109 -> 62 110 -> 69 111 -> 48 112 -> 112 113 -> 111 114 -> 204 115 -> 218 116 -> 127 117 -> 130 118 -> 101 119 -> 248 120 -> 146 121 -> 63 122 -> 100 123 -> 84 124 -> 70 125 -> 19 126 -> 8 127 -> 158 128 -> 214 129 -> 73 130 -> 168 131 -> 116 132 -> 35 133 -> 196 134 -> 203 135 -> 29 136 -> 141 137 -> 151 138 -> 68 139 -> 40 140 -> 80 141 -> 96 142 -> 212 143 -> 97 144 -> 87 145 -> 140 146 -> 174 147 -> 36 148 -> 175 149 -> 197 150 -> 102 151 -> 53 152 -> 188 153 -> 1 154 -> 216 155 -> 13 156 -> 75 157 -> 23 158 -> 156 159 -> 71 160 -> 163 161 -> 52 162 -> 205 163 -> 5 164 -> 121 165 -> 20 166 -> 133 167 -> 187 168 -> 4 169 -> 164 170 -> 118 171 -> 185 172 -> 51 173 -> 86 174 -> 30 175 -> 33 176 -> 221 177 -> 251 178 -> 228 179 -> 236 180 -> 117 181 -> 25 182 -> 78 183 -> 14 184 -> 161 185 -> 103 186 -> 59 187 -> 126 188 -> 227 189 -> 235 190 -> 195 191 -> 79 192 -> 182 193 -> 128 194 -> 160 195 -> 12 196 -> 240 197 -> 108 198 -> 83 199 -> 76 200 -> 238 201 -> 74 202 -> 249 203 -> 60 204 -> 32 205 -> 93 206 -> 199 207 -> 207 208 -> 172 209 -> 255 210 -> 138 211 -> 237 212 -> 226 213 -> 6 214 -> 107 215 -> 254 216 -> 120 217 -> 177 218 -> 94 219 -> 154 220 -> 250 221 -> 193 222 -> 183 223 -> 65 224 -> 24 225 -> 215 226 -> 171 227 -> 109 228 -> 245 229 -> 242 230 -> 125 231 -> 241 232 -> 54 233 -> 37 234 -> 184 235 -> 230 236 -> 110 237 -> 201 238 -> 220 239 -> 181 240 -> 39 241 -> 229 242 -> 169 243 -> 55 244 -> 162 245 -> 167 246 -> 16 247 -> 38 248 -> 165 249 -> 233 250 -> 49 251 -> 21 252 -> 148 253 -> 149 254 -> 170 else -> 145 }
        val mixed = keyB xor salt
        // For example, a low byte of 10 with a shift of 30 gives -20, which wraps to 236.
        var tagA = (mixed and 0xFF) - shift
        if (tagA < 0) { tagA += 256 }
        var tagB = ((mixed and 0xFFFF) ushr 8) - shift
        if (tagB < 0) { tagB += 256 }
        // Even positions use tagA and odd positions use tagB. After each character, its tag is
        // rotated right by 3 within 8 bits and XORed with the decoded character, so each result
        // depends on earlier ones in the same lane.
        for (i in encodedChars.indices) { val slotKey = i % 2
          val candidate = encodedChars[i]
          if (slotKey == 0) {
            encodedChars[i] = (candidate.code xor tagA).toChar(); tagA = (((tagA ushr 3) or (tagA shl 5)) xor encodedChars[i].code) and 0xFF
          } else { encodedChars[i] = (candidate.code xor tagB).toChar(); tagB = (((tagB ushr 3) or (tagB shl 5)) xor encodedChars[i].code) and 0xFF }
        }
        // Interning and caching mean later calls return the same instance.
        decodedStrings[index] = String(encodedChars).intern()
      }
      return decodedStrings[index]!!
    }

    // Unpacks the length-prefixed string table from two packed segments
    init {
      // The fixed capacity of 5 limits the number of chunks across both segments.
      val unpacked = arrayOfNulls<String>(5)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 'H'.code
      var key = 58
      var offset = -1
      var lastSegment = false
      while (true) {
        if (packed.isEmpty()) break
        // Chunks are preceded by a length character. Starting from -1, this increment skips it, or
        // reaches 0 for the first chunk, whose length is preset.
        offset++
        val chars = packed.substring(offset, offset + chunkLength).toCharArray()
        for (i in chars.indices) {
          // The mask cycles with period 7 and is XORed with the segment key.
          val mask = when (i % 7) {
            0 -> 86
            1 -> 81
            2 -> 54
            3 -> 21
            4 -> 96
            5 -> 107
            else -> 94
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        unpacked[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < packedLength) {
          chunkLength = packed[offset].code
          continue
        }
        // After the first segment, the second one is loaded with its own first length and key.
        // After the second, unpacking stops.
        if (lastSegment) break
        packed = ""
        packedLength = packed.length
        chunkLength = '/'.code
        key = 106
        offset = -1
        lastSegment = true
      }
      encodedStrings = unpacked
      // A fresh cache is sized to match the table.
      decodedStrings = arrayOfNulls(5)
    }

  }
}
