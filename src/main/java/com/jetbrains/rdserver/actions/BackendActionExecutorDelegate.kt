package com.jetbrains.rdserver.actions

import com.intellij.openapi.diagnostic.Logger

private val logger = Logger.getInstance(BackendActionExecutorDelegate::class.java)
