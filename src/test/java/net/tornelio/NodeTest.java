/*
 * Checks the node built from the config.txt in the working directory, and how a bad config is
 * reported when net.tornelio.Node is run as a program. The first test reads the settings of this
 * JVM's node and waits for Interface and Sender to log a HELLO. The second test starts a separate
 * JVM on the same classpath in a temporary folder and matches its combined output, which ends with
 * the exit code.
 */
package net.tornelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.tornelio.comm.Sender;
import net.tornelio.constants.Values;

class NodeTest {

  @Test
  void startsFromTheShippedConfigAndSendsHellos() throws Exception {
    // The handlers are attached before the waits, so HELLO lines logged from now on are caught
    // whether or not the node already runs.
    List<String> sent = Logs.of(Sender.class);
    List<String> generated = Logs.of(Interface.class);
    Node node = Node.getNode();

    assertEquals(1, node.getInterfaces().size());
    assertEquals("127.0.0.1/32", node.getInterfaces().get(0).getLocalCAddress().toString());
    assertEquals(Peer.address("127.0.0.1"), node.getOriginatorAddress());
    assertEquals(Values.WILL_DEFAULT, node.getWillingness());
    Logs.await("a HELLO is sent", () -> Logs.contains(generated, "Generating HELLO on interface 127.0.0.1/32")
        && Logs.contains(sent, "over interface 127.0.0.1/32"));
  }

  /** Runs a node in its own JVM in a folder with the given config.txt, or none; returns its output. */
  private static String run(Path folder, String config) throws Exception {
    if (config != null) {
      Files.writeString(folder.resolve("config.txt"), config);
    }
    Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
        + "java", "-cp", System.getProperty("java.class.path"), "net.tornelio.Node")
        .directory(folder.toFile()).redirectErrorStream(true).start();
    // A run that does not finish within 20 seconds is killed, so a hang still produces output and
    // an exit code.
    if (!process.waitFor(20, TimeUnit.SECONDS)) {
      process.destroyForcibly();
    }
    // Output is read to the end first; the exit code is then appended last, as "exit N", which the
    // asserts match with endsWith.
    return new String(process.getInputStream().readAllBytes()) + "exit " + process.waitFor();
  }

  @Test
  void reportsAMissingConfigOrInterfaceAndAnUnknownWillingness(@TempDir Path folder) throws Exception {
    String output = run(folder, null);
    assertTrue(output.contains("config.txt file not found.") && output.endsWith("exit 1"), output);

    output = run(folder, "IPVERSION 4 WILLINGNESS DEFAULT INTERFACE nosuch0 PREFIX 32 BROADCAST 127.255.255.255");
    assertTrue(output.contains("Cannot find the interface names nosuch0") && output.endsWith("exit 1"), output);

    // An unknown willingness only prints a warning, and this run still fails on nosuch0, so no
    // exit code is checked here.
    output = run(folder, "IPVERSION 4 WILLINGNESS SOMETIMES INTERFACE nosuch0 PREFIX 32 BROADCAST 127.255.255.255");
    assertTrue(output.contains("Willingess not recognised, using WILL_DEFAULT"), output);

    // The node of this JVM holds the port already.
    Node.getNode();
    // With lo the interface check passes, so the child gets as far as binding its socket on the
    // port this JVM's node holds.
    output = run(folder, "IPVERSION 4 WILLINGNESS DEFAULT INTERFACE lo PREFIX 32 BROADCAST 127.255.255.255");
    assertTrue(output.contains("Address already in use") && output.endsWith("exit 1"), output);
  }
}
