package com.jetbrains.rdserver.clientscope

// Who a guest is, as its certificate tells
data class CertificateIdentity(val clientId: String, val commonName: String, val fingerprint: String)
