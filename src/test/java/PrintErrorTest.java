/*
 * Checks the error statuses that Print reports through EposException, each test using a fresh
 * PrinterStandIn on a free local port. Null or too-short arguments give 1. A call in the wrong
 * open or closed state, or USB without a context, gives 6. An unreachable address gives 2, and
 * sending to an offline printer gives 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** The error statuses that Print's own checks and the library give back. */
@RunWith(RobolectricTestRunner.class)
public class PrintErrorTest {
    private PrinterStandIn printer;
    private String address;

    @Before
    public void startPrinter() throws Exception {
        // Port 0 lets the system pick a free port, and null turns echo off, so tests don't clash
        // or write output.
        printer = new PrinterStandIn(0, null);
        address = "127.0.0.1:" + printer.getPort();
    }

    @After
    public void stopPrinter() throws Exception {
        printer.close();
    }

    /**
     * Fails unless the call throws EposException, then compares that exception's status.
     */
    private static void assertStatus(int expected, ThrowingRunnable call) {
        assertEquals(expected, assertThrows(EposException.class, call).getErrorStatus());
    }

    @Test
    public void openRejectsBadNamesStatesAndPorts() throws Exception {
        Print print = new Print();
        assertStatus(1, () -> print.openPrinter(Print.DEVTYPE_TCP, null));
        // USB needs a Print made with a context
        assertStatus(6, () -> print.openPrinter(Print.DEVTYPE_USB, address));

        int closedPort;
        // The socket closes when the try ends, so the port is known to be free with nothing
        // listening, and connecting to it must fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertStatus(2, () -> print.openPrinter(Print.DEVTYPE_TCP, "127.0.0.1:" + closedPort));

        print.openPrinter(Print.DEVTYPE_TCP, address);
        // A second open on a Print that is already open is refused, even with the same address.
        assertStatus(6, () -> print.openPrinter(Print.DEVTYPE_TCP, address));
        assertStatus(6, print::endTransaction);
        print.closePrinter();
    }

    @Test
    public void closedPrintRefusesEveryCall() {
        Print print = new Print();
        int[] status = {0};

        assertStatus(6, print::closePrinter);
        assertStatus(6, print::beginTransaction);
        assertStatus(6, print::endTransaction);
        assertStatus(6, () -> print.getStatus(status, new int[1]));
        // A fresh Builder is a valid argument, so only the closed handle can cause 6 here.
        assertStatus(6, () -> print.sendData(new Builder(), 1000, status));
        // bad arguments are found before the handle is checked
        assertStatus(1, () -> print.getStatus(new int[0], new int[1]));
        assertStatus(1, () -> print.sendData(null, 1000, status));
        assertStatus(1, () -> print.sendData(new Builder(), 1000, new int[0]));
    }

    @Test
    public void sendDataToAnOfflinePrinterPrintsNothing() throws Exception {
        Print print = new Print();
        Builder builder = new Builder();
        builder.addText("lost\n");
        int[] status = {0};
        // While ST_OFF_LINE is set, PrinterStandIn keeps none of the bytes it receives.
        printer.setStatus(Print.ST_OFF_LINE, 0);

        print.openPrinter(Print.DEVTYPE_TCP, address);
        assertStatus(7, () -> print.sendData(builder, 5000, status));
        print.closePrinter();

        // The status array is still filled even though sendData threw.
        assertEquals(Print.ST_OFF_LINE, status[0]);
        assertEquals("", printer.printed());
    }
}
