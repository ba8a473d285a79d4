package com.jetbrains.rdserver.portForwarding.remoteDev

// Is told what happens to a forwarded port
interface PortEventsProcessor
