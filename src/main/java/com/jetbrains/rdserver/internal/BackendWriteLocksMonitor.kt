/*
 * Tells the guest which other clients have been taking write actions on the backend by firing
 * writeLockAcquired on the session's solution. Once the project is initialized, an application
 * listener records the ClientId behind each write action. Each ClientId gets an index in a map,
 * and that index is added to a sequence only when it differs from the last entry. A merging queue
 * batches these events, then sends copies of the map and sequence and clears both, so indices
 * restart for every batch. A private string table supplies the queue and update names.
 */
package com.jetbrains.rdserver.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.startup.StartupManager
import com.intellij.util.application
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.WriteLockHolderToIndex
import com.jetbrains.rd.ide.model.WriteLockInfo
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.followMe.FollowMeManager

class BackendWriteLocksMonitor(private val session: GuestProjectSession) : LifetimedService() {
  init {
    // The listener is registered only after project startup, and the guard skips registration if
    // the service was disposed while waiting.
    StartupManager.getInstance(session.project).runWhenProjectIsInitialized {
      if (serviceLifetime.isNotAlive) return@runWhenProjectIsInitialized

      // Passing this service as the parent disposable removes the listener when the service is
      // disposed.
      application.addApplicationListener(object : ApplicationListener {
        // The 500 ms merge window means a burst of write actions produces one message.
        private val sendDataQueue = MergingUpdateQueue(BackendWriteLocksMonitorStrings.decode(-1889767260 - -24641, 1889767260 - 6804, 1685516916006L.toInt()), 500, true, MergingUpdateQueue.ANY_COMPONENT)
        // Indices come from the map size at insertion, so holders are numbered 0, 1, 2 in
        // first-seen order within a batch.
        private val uniqueHoldersMap = mutableMapOf<ClientId, WriteLockHolderToIndex>()
        private val holdersSequence: MutableList<Int> = mutableListOf()
        override fun writeActionStarted(action: Any) {
          try {
            val holderId = ClientId.current
            // Write actions by this session's own client are not reported.
            if (holderId == session.clientId) return

            val userName = FollowMeManager.getInstance(session.project).getUser(holderId).name
            // Example: holders A, B, A give the map A→0, B→1 and the sequence [0, 1, 0], while A,
            // A, B gives [0, 1].
            val holder = uniqueHoldersMap.getOrPut(holderId) { WriteLockHolderToIndex(userName, uniqueHoldersMap.size) }
            val holderIndex = holder.index

            val isFirstTime = holdersSequence.isEmpty()
            val isNewWriteLock = !isFirstTime && holdersSequence.last() != holderIndex
            if (isFirstTime || isNewWriteLock) {
              holdersSequence.add(holderIndex)
            }


            // Every update carries the same identity, so a newer one replaces a pending one and
            // only one send runs per window.
            sendDataQueue.queue(object : Update(BackendWriteLocksMonitorStrings.decode(1821479790 - 3172, 1821479790 - 3905, 67588078846667L.toInt())) {
              override fun run() {
                if (serviceLifetime.isNotAlive) return

                // toList copies are sent, so the clears below do not alter the payload.
                session.solution.writeLockAcquired.fire(WriteLockInfo(uniqueHoldersMap.values.toList(), holdersSequence.toList()))

                uniqueHoldersMap.clear()
                holdersSequence.clear()
              }
            })
          }
          catch (e: Exception) {
            // Failures are logged as warnings instead of propagating into the write action.
            Logger.getInstance(BackendWriteLocksMonitor::class.java).warn(e)
          }
        }

      }, this)
    }
  }
}

/**
 * Encoded string table; each entry is decoded on first use and cached.
 */
private object BackendWriteLocksMonitorStrings {
  /**
   * Cycled by character index mod 7 and combined with the current table seed.
   */
  private val XOR_KEYS = intArrayOf(16, 104, 80, 29, 59, 88, 87)

  private val SUBSTITUTION = intArrayOf(
    46, 171, 122, 116, 115, 3, 125, 83, 193, 50,
    140, 210, 36, 117, 143, 189, 223, 158, 23, 230,
    176, 160, 87, 111, 16, 11, 202, 34, 82, 31,
    245, 127, 8, 77, 91, 155, 215, 109, 142, 90,
    70, 141, 53, 181, 5, 55, 12, 166, 27, 214,
    68, 252, 18, 217, 107, 151, 235, 40, 197, 154,
    41, 209, 99, 229, 246, 254, 237, 118, 128, 39,
    208, 219, 121, 19, 103, 187, 175, 4, 239, 67,
    2, 85, 206, 62, 236, 251, 182, 134, 200, 146,
    144, 45, 130, 201, 112, 159, 47, 242, 218, 132,
    212, 195, 24, 169, 33, 88, 203, 1, 177, 102,
    243, 42, 238, 255, 14, 179, 190, 167, 106, 71,
    129, 32, 6, 135, 49, 52, 66, 63, 30, 119,
    58, 162, 164, 37, 124, 133, 234, 191, 60, 184,
    86, 126, 98, 228, 186, 240, 44, 253, 183, 64,
    205, 156, 226, 26, 225, 165, 178, 84, 95, 72,
    204, 174, 13, 7, 69, 10, 198, 74, 241, 168,
    96, 153, 73, 114, 196, 25, 145, 15, 150, 220,
    76, 180, 94, 80, 194, 113, 136, 138, 29, 110,
    216, 28, 231, 21, 48, 250, 244, 17, 0, 161,
    172, 192, 20, 213, 100, 108, 93, 120, 137, 56,
    211, 170, 92, 221, 38, 51, 188, 199, 123, 57,
    224, 139, 9, 54, 43, 65, 147, 61, 248, 78,
    149, 79, 152, 163, 105, 75, 81, 185, 232, 157,
    59, 22, 207, 222, 131, 104, 227, 35, 247, 101,
    249, 173, 148, 97, 89, 233
  )

  /**
   * Slot i of the decoded cache corresponds to slot i of the encoded array.
   */
  private val encodedStrings: Array<String?>
  private val decodedStrings: Array<String?>

  init {
    val strings = arrayOfNulls<String>(4)
    var count = 0
    var packed = ""
    var packedLength = packed.length
    // Only the first segment's length is fixed here, and each later length is read from the
    // character after the previous segment.
    var segmentLength = 6
    var seed = 22
    var onSecondTable = false
    var position = -1
    // Two packed tables of length-prefixed segments, XOR-encoded with different seeds
    while (true) {
      if (packed.isEmpty()) break
      position++
      val chars = packed.substring(position, position + segmentLength).toCharArray()
      var j = 0
      do {
        chars[j] = (chars[j].code xor (seed xor XOR_KEYS[j % 7])).toChar()
        j++
      } while (j < chars.size)
      strings[count++] = String(chars).intern()
      position += segmentLength
      // The character after a segment gives the next segment's length.
      if (position < packedLength) {
        segmentLength = packed[position].code
        continue
      }
      // After the first table ends, parsing switches once to the second table with seed 69 and a
      // first segment of 33; ending the second table stops the loop.
      if (onSecondTable) break
      packed = ""
      packedLength = packed.length
      segmentLength = 33
      position = -1
      seed = 69
      onSecondTable = true
    }
    encodedStrings = strings
    decodedStrings = arrayOfNulls(4)
  }

  fun decode(selector: Int, seed: Int, salt: Int): String {
    // Only the low 16 bits are used, and the result must fall within 0..3 or the array access
    // throws.
    val slot = (selector xor salt xor 0xffffc5c0.toInt()) and 0xffff
    if (decodedStrings[slot] == null) {
      // An absent entry returns an empty string without being cached.
      val chars = (encodedStrings[slot] ?: return "").toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Example: a low byte of 10 with shift 20 gives -10, wrapped to 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // This is an 8-bit rotate right by 3 mixed with the decoded character, so each even
          // character's key depends on the previous even character.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }
}
