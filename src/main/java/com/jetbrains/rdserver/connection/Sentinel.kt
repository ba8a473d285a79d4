/*
 * An empty class whose private constructor keeps code outside it from creating instances.
 */
package com.jetbrains.rdserver.connection

class Sentinel private constructor()
