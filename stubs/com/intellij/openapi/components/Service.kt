// Stand-in for the host IDE's service annotation.
package com.intellij.openapi.components

/**
 * Takes no level argument, unlike the platform's annotation, which accepts service levels.
 */
annotation class Service
