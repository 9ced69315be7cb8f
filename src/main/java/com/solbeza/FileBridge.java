/*
 * Hands a file or folder path from one process to another over a loopback TCP socket, so the
 * receiving process opens protection for it. sendPathToBridge is the client: it sends the
 * Base64-encoded normalized absolute path with writeUTF and waits for one boolean reply.
 * startBridgeServer runs the listening side at most once at a time per process on a daemon thread.
 * It replies true only for an existing file or directory and then calls Main on the Swing event
 * thread.
 */
package com.solbeza;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

final class FileBridge {
  /**
   * Client and server must agree on this fixed port; the server binds it on the loopback address
   * only.
   */
  private static final int PORT = 47629;
  /**
   * Blocks a second server thread, and is cleared when the server socket fails so a later call can
   * retry.
   */
  private static final AtomicBoolean started = new AtomicBoolean(false);

  private FileBridge() {}

  static boolean sendPathToBridge(Path path) {
    if (path == null) return false;
    try (Socket socket = new Socket()) {
      // Connect waits 450 ms and reads 900 ms; with no server listening the connect fails and the
      // method returns false.
      socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 450);
      socket.setSoTimeout(900);
      try (DataOutputStream output = new DataOutputStream(socket.getOutputStream());
          DataInputStream input = new DataInputStream(socket.getInputStream())) {
        // Base64 keeps the payload ASCII, so its length in characters is what the server's size
        // check measures.
        output.writeUTF(
            Base64.getEncoder()
                .encodeToString(path.toAbsolutePath().normalize().toString().getBytes(StandardCharsets.UTF_8)));
        output.flush();
        return input.readBoolean();
      }
    } catch (Exception ignored) {
      return false;
    }
  }

  static void startBridgeServer() {
    // compareAndSet lets only the first of concurrent callers start the thread.
    if (!started.compareAndSet(false, true)) return;
    Thread thread =
        new Thread(
            () -> {
              try (ServerSocket server = new ServerSocket(PORT, 8, InetAddress.getLoopbackAddress())) {
                while (!Thread.currentThread().isInterrupted()) {
                  // Per-client exceptions are swallowed inside the loop, so one bad connection
                  // does not stop the server.
                  try (Socket client = server.accept()) {
                    client.setSoTimeout(1500);
                    try (DataInputStream input = new DataInputStream(client.getInputStream());
                        DataOutputStream output = new DataOutputStream(client.getOutputStream())) {
                      String encoded = input.readUTF();
                      // Payloads over 16,384 characters get false without being decoded.
                      if (encoded.length() > 16_384) {
                        output.writeBoolean(false);
                        continue;
                      }
                      Path path =
                          Path.of(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8))
                              .toAbsolutePath()
                              .normalize();
                      // The client's true means the path existed when received.
                      boolean accepted = Files.isRegularFile(path) || Files.isDirectory(path);
                      output.writeBoolean(accepted);
                      output.flush();
                      if (accepted) {
                        // Main's open methods run on the Swing event thread, and the directory
                        // check is repeated there.
                        SwingUtilities.invokeLater(
                            () -> {
                              if (Files.isDirectory(path)) Main.openFolderProtection(path);
                              else Main.openFileProtection(path);
                            });
                      }
                    }
                  } catch (Exception ignored) {
                  }
                }
              } catch (Exception ignored) {
                // Reached when the server socket cannot be opened or fails, such as when the port
                // is already bound; clearing the flag allows startBridgeServer to try again.
                started.set(false);
              }
            },
            "Rex-Explorer-File-Bridge");
    thread.setDaemon(true);
    thread.start();
  }
}
