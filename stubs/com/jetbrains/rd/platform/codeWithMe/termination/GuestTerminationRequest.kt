// Stand-in for the framework's request to end the guests' sessions.
package com.jetbrains.rd.platform.codeWithMe.termination

import com.jetbrains.codeWithMe.model.GuestTerminationReason

class GuestTerminationRequest(val reason: GuestTerminationReason, val message: String)
