/*
 * Stand-in for a network receipt printer, for the tests and for trying Print by hand. It listens
 * on 127.0.0.1. Everything it receives is print data, except DLE EOT (0x10 0x04), a status
 * request, answered with one line "STATUS BATTERY" in decimal. It prints (keeps, and echoes when
 * run alone) the data it gets while ST_OFF_LINE (8) is clear, and drops it while set.
 * Run alone: java stubs/PrinterStandIn.java [PORT] (9100 by default); each line typed on its
 * standard input sets the status word, and a second number the battery word.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterStandIn implements Closeable {
    private static final int DLE = 0x10;
    private static final int EOT = 0x04;
    private static final int ST_OFF_LINE = 8;

    private final ServerSocket server;
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream echo;
    private volatile int status;
    private volatile int battery;

    /** Starts listening on port (0: any free port); echo, when not null, shows what is printed. */
    public PrinterStandIn(int port, PrintStream echo) throws IOException {
        this.echo = echo;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accepter = new Thread(this::accept, "printer stand-in");
        accepter.setDaemon(true);
        accepter.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setStatus(int status, int battery) {
        this.status = status;
        this.battery = battery;
    }

    /** What has been printed so far, as UTF-8. */
    public synchronized String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Stops listening and drops every link, as a printer that is switched off. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket link : links) {
            link.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket link = server.accept();
                links.add(link);
                Thread serving = new Thread(() -> serve(link), "printer stand-in link");
                serving.setDaemon(true);
                serving.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket link) {
        try (InputStream in = new BufferedInputStream(link.getInputStream())) {
            OutputStream out = link.getOutputStream();
            boolean afterDle = false;
            int b;
            while (0 <= (b = in.read())) {
                if (afterDle && EOT == b) {
                    out.write((status + " " + battery + "\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    afterDle = false;
                    continue;
                }
                if (afterDle) {
                    print(DLE);
                }
                afterDle = (DLE == b);
                if (!afterDle) {
                    print(b);
                }
            }
        } catch (IOException e) {
            // link dropped
        }
    }

    private synchronized void print(int b) {
        if (0 == (status & ST_OFF_LINE)) {
            printed.write(b);
            if (null != echo) {
                echo.write(b);
                echo.flush();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        PrinterStandIn printer = new PrinterStandIn(0 < args.length ? Integer.parseInt(args[0]) : 9100, System.out);
        System.err.println("printer stand-in on 127.0.0.1:" + printer.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (null != (line = in.readLine())) {
            String[] words = line.trim().split("\\s+");
            try {
                printer.setStatus(Integer.parseInt(words[0]),
                        1 < words.length ? Integer.parseInt(words[1]) : printer.battery);
            } catch (NumberFormatException e) {
                System.err.println("type: STATUS [BATTERY]");
            }
        }
        printer.close();
    }
}
