package com.jetbrains.rdserver.actions

import java.awt.Point

// A point where the guest's mouse is, not on any host component
class GuestPoint(x: Int, y: Int) : Point(x, y)
