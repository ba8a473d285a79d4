package com.jetbrains.rdserver.actions

// The state of the host that a guest's action was taken against
interface ActionTimestamp
