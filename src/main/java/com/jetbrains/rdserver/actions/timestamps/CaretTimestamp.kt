package com.jetbrains.rdserver.actions.timestamps

import com.jetbrains.rd.ide.model.CaretTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp

// A caret as the guest saw it; its offsets are the document's own, so it holds as it is
class CaretTimestamp(model: CaretTimestampModel) : UpgradableTimestamp<CaretTimestampModel>(NAME, model) {
  /**
   * The data is the guest's model itself, not a host caret.
   */
  override fun getData(): Any = model

  /**
   * This never fails and never asks for a retry.
   */
  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult = TimestampUpgradeResult.Success(this)

  companion object {
    // The name "caret" is the data id this timestamp answers.
    val NAME = ActionTimestampKey<CaretTimestamp, CaretTimestampModel>("caret")
  }
}
