// Stands in for a network ESC/POS receipt printer (raw TCP, port 9100 on a real one), which this
// machine lacks: it accepts connections, keeps the bytes of each one as a job and renders them as
// the text the printer would put on paper.
// Run: java stubs/escpos/NetworkPrinter.java [port (9100; 0 = any free port)] [file to append the raw bytes to]
package escpos;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class NetworkPrinter implements Closeable {
    private final ServerSocket server;
    private final List<byte[]> jobs = new ArrayList<>();
    private final OutputStream copy;

    public NetworkPrinter(int port, OutputStream copy) throws IOException {
        this.server = new ServerSocket(port);
        this.copy = copy;
        Thread accept = new Thread(this::acceptLoop, "NetworkPrinter:" + port());
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The jobs received so far, one per connection, in arrival order. */
    public synchronized List<byte[]> jobs() {
        return new ArrayList<>(jobs);
    }

    /** Waits up to timeoutMs for count jobs; returns the jobs received by then. */
    public synchronized List<byte[]> awaitJobs(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (jobs.size() < count && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return jobs();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                byte[] job = in.readAllBytes();
                synchronized (this) {
                    jobs.add(job);
                    notifyAll();
                }
                if (copy != null) {
                    copy.write(job);
                    copy.flush();
                }
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("NetworkPrinter: " + e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** The printed text of a job: ESC/POS commands dropped, CR ignored, each cut shown as a "[cut]" line. */
    public static String text(byte[] job) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < job.length) {
            int b = job[i] & 0xFF;
            if (b == 0x1B && i + 1 < job.length) {
                char c = (char) job[i + 1];
                if (c == 'i' || c == 'm') out.append("[cut]\n");
                i += c == 'p' ? 5 : "@im".indexOf(c) >= 0 ? 2 : 3;
            } else if (b == 0x1D && i + 1 < job.length) {
                char c = (char) job[i + 1];
                if (c == 'v' && i + 7 < job.length) {
                    int w = (job[i + 4] & 0xFF) + 256 * (job[i + 5] & 0xFF), h = (job[i + 6] & 0xFF) + 256 * (job[i + 7] & 0xFF);
                    i += 8 + w * h;
                } else {
                    if (c == 'V') out.append("[cut]\n");
                    i += c == 'V' && i + 2 < job.length && (job[i + 2] & 0xFF) >= 65 ? 4 : 3;
                }
            } else {
                if (b == '\n' || b >= 0x20) out.append(new String(new byte[]{(byte) b}, StandardCharsets.ISO_8859_1));
                i++;
            }
        }
        return out.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        OutputStream copy = args.length > 1 ? new FileOutputStream(args[1], true) : null;
        NetworkPrinter printer = new NetworkPrinter(port, copy);
        System.out.println("Network printer listening on port " + printer.port() + " (set the printer to 127.0.0.1:" + printer.port() + ")");
        for (int seen = 0; ; seen++) {
            byte[] job = printer.awaitJobs(seen + 1, Long.MAX_VALUE / 2).get(seen);
            System.out.println("=== job " + (seen + 1) + ", " + job.length + " bytes ===");
            System.out.print(text(job));
            System.out.flush();
        }
    }
}
