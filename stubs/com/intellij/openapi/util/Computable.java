// Stand-in for the host IDE's computable.
package com.intellij.openapi.util;

public interface Computable<T> {
  T compute();
}
