// Stand-in for the framework's configuration request: the host's build and its configuration folder.
package com.jetbrains.codeWithMe.config

import java.nio.file.Path

class ConfigurationRequest(val build: String, val configPath: Path)
