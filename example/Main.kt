// The start: does the host's part. Boots the stand-in application with the plug-in's descriptor, opens the
// project folder given as the first argument and, when the host runs unattended, prints its direct join link.
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.rdserver.unattendedHost.remoteDevDirectLink
import java.nio.file.Path

fun main(args: Array<String>) {
  if ("--unattended" in args) System.setProperty("rdserver.unattended", "true")
  Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  val project = Project(Path.of(args[0]).toAbsolutePath())
  println("Opened ${project.basePath}")
  if (UnattendedHostManager.getInstance().isUnattendedMode) {
    println(runCatching { "Join link: ${project.remoteDevDirectLink()}" }.getOrElse { "No join link: $it" })
  }
  Thread.currentThread().join()
}
