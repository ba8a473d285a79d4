// Stand-in for the framework's connection mode.
package com.jetbrains.codeWithMe.session

enum class ConnectionMode
