package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataProvider

/**
 * Lookups match data ids against this name and take the first match, so a name must be unique
 * within a set.
 */
class ActionTimestampKey<T : UpgradableTimestamp<M>, M>(val name: String)

// A part of the state a guest saw when it invoked an action, brought up to the host's state before the action reads it
abstract class UpgradableTimestamp<M>(val key: ActionTimestampKey<*, M>, val model: M) {
  /**
   * ActionTimestampSet calls this on the timestamp that upgrade returned.
   */
  abstract fun getData(): Any?

  abstract fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult
}

/**
 * Anything but Success makes the data lookup throw.
 */
sealed class TimestampUpgradeResult {
  data class Success(val timestamp: UpgradableTimestamp<*>) : TimestampUpgradeResult()
  data class Failure(val reason: String) : TimestampUpgradeResult()
  data class RetryRequest(val reason: String) : TimestampUpgradeResult()
}

// Answers data of its timestamps, each upgraded first
class ActionTimestampSet(private val timestamps: List<UpgradableTimestamp<*>>) : DataProvider {
  override fun getData(dataId: String): Any? {
    // An id that no timestamp is keyed by gives null.
    val timestamp = timestamps.find { it.key.name == dataId } ?: return null
    // The timestamp is upgraded anew on every lookup, and the set is passed so an upgrade can read
    // the others.
    return when (val result = timestamp.upgrade(this)) {
      is TimestampUpgradeResult.Success -> result.timestamp.getData()
      else -> throw TimestampUpgradeFailedException(result)
    }
  }
}
