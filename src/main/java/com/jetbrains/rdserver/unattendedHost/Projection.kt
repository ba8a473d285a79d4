package com.jetbrains.rdserver.unattendedHost

import java.awt.Component

// An unattended host's UI is projected to its controller, every component of it
fun isProjected(component: Component?): Boolean = component != null && UnattendedHostManager.getInstance().isUnattendedMode
