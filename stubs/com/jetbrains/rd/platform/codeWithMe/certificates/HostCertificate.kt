// Stand-in for the framework's host certificate: what the host presents in the TLS handshake.
package com.jetbrains.rd.platform.codeWithMe.certificates

class HostCertificate

object HostCertificateProvider {
  fun getDefault() = HostCertificate()
}
