// Stand-in for the host IDE's extension points: the extensions that the descriptor registers under the point's last name segment.
package com.intellij.openapi.extensions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.util.List;

public final class ExtensionPointName<T> {
  private final String name;

  public ExtensionPointName(String name) {
    this.name = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  public String getName() {
    return name;
  }

  private String tag() {
    return name.substring(name.lastIndexOf('.') + 1);
  }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    return (List<T>) ApplicationManager.getApplication().extensions(tag());
  }

  // A project-level point's extensions, created for the project
  @SuppressWarnings("unchecked")
  public List<T> getExtensions(Project project) {
    return (List<T>) project.extensions(tag());
  }
}
