// Stand-in for the host IDE's processor.
package com.intellij.util;

public interface Processor<T> {
  boolean process(T t);
}
