// Stand-in for the framework's host certificate: the host's name in the TLS handshake.
package com.jetbrains.rd.platform.codeWithMe.certificates

class HostCertificate(val commonName: String)

object HostCertificateProvider {
  fun getDefault() = HostCertificate("host")
}
