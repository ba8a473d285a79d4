// The start: does the host's part. Boots the stand-in application with the plug-in's descriptor, opens the
// project folder given as the first argument and prints the built-in server's address, the host's listening ports as
// the port watcher sees them, and the join links the plug-in offers: the direct one when the
// host runs unattended, and the relay's invitation when a relay is set (--relay starts the loopback stand-in relay).
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.binding.RelayConnectionService
import com.jetbrains.rdserver.portForwarding.utils.UnixPortForwardingProcessWatcher
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.rdserver.unattendedHost.remoteDevDirectLink
import relay.LoopbackRelay
import java.nio.file.Path

fun main(args: Array<String>) {
  // The setting is in place before the application boots and before any service is asked for.
  if ("--unattended" in args) System.setProperty("rdserver.unattended", "true")
  // The loopback relay's address becomes the relay setting, which the invitation step below
  // checks.
  if ("--relay" in args) System.setProperty("rdserver.relay.url", LoopbackRelay().url)
  // The descriptor must be on the classpath, or the start fails here.
  val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  // The first argument is required, and a relative path is taken against the working folder.
  val project = Project(Path.of(args[0]).toAbsolutePath())
  println("Opened ${project.basePath}")
  println("Built-in server: http://127.0.0.1:${app.builtInServer.port}/")
  // This prints again each time the watched set of ports changes, for the whole run.
  project.getService(UnixPortForwardingProcessWatcher::class.java).listeningPorts.advise(Lifetime.Eternal) { ports ->
    println("Listening ports: ${ports.map { it.port }.sorted()}")
  }
  if (UnattendedHostManager.getInstance().isUnattendedMode) {
    // A failure to build the link is printed instead of ending the start.
    println(runCatching { "Join link: ${project.remoteDevDirectLink()}" }.getOrElse { "No join link: $it" })
  }
  if (System.getProperty("rdserver.relay.url") != null) {
    // get() blocks until the relay answers, and a failure arrives wrapped, so its cause is
    // printed.
    println(runCatching { "Invitation link: ${project.getService(RelayConnectionService::class.java).getServerAddressOf().toCompletableFuture().get()}" }
              .getOrElse { "No invitation link: ${it.cause}" })
  }
  // This keeps the process running until the application exits.
  app.exited.await()
}
