// Stand-in for the host IDE's extension points: the extensions that the descriptor registers under the point's last name segment,
// of the type the point is declared in (the class whose companion or static field holds it): points may share a name.
package com.intellij.openapi.extensions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.util.List;

public final class ExtensionPointName<T> {
  private final String name;
  private final Class<?> owner;

  public ExtensionPointName(String name) {
    this.name = name;
    Class<?> declaring = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
      .walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass).filter(c -> c != ExtensionPointName.class).findFirst().orElse(Object.class));
    this.owner = declaring.getSimpleName().equals("Companion") && declaring.getEnclosingClass() != null ? declaring.getEnclosingClass() : declaring;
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
    return (List<T>) ApplicationManager.getApplication().extensions(tag()).stream().filter(owner::isInstance).toList();
  }

  public List<T> getExtensions() {
    return getExtensionList();
  }

  // The first extension that matches; one that fails is skipped
  public T findFirstSafe(java.util.function.Predicate<T> predicate) {
    // A failing predicate is skipped without logging; the platform logs the error.
    for (T extension : getExtensionList()) {
      try {
        if (predicate.test(extension)) return extension;
      }
      catch (RuntimeException e) {
        // a failing extension doesn't stop the search
      }
    }
    return null;
  }

  // The host loads an extension of another plug-in
  @SuppressWarnings("unchecked")
  public void registerExtension(T extension) {
    ((List<Object>)ApplicationManager.getApplication().extensions(tag())).add(extension);
  }

  // A project-level point's extensions, created for the project
  @SuppressWarnings("unchecked")
  public List<T> getExtensions(Project project) {
    return (List<T>) project.extensions(tag()).stream().filter(owner::isInstance).toList();
  }
}
