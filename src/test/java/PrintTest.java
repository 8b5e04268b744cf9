/*
 * Runs each Print job the way an app does, against a PrinterStandIn on a free local port. The jobs
 * are construction with a context, open and status read, transactions, sending Builder data, and
 * status events. Results are checked through what PrinterStandIn saw and through epos2.log in the
 * app's external files directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.epson.eposprint.Builder;
import com.epson.eposprint.CoverOkEventListener;
import com.epson.eposprint.CoverOpenEventListener;
import com.epson.eposprint.PowerOffEventListener;
import com.epson.eposprint.Print;
import com.epson.eposprint.StatusChangeEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The jobs of Print, each run as an app runs it, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private PrinterStandIn printer;
    private String address;

    @Before
    public void startPrinter() throws Exception {
        // A new printer for each test keeps status and printed text from carrying over between
        // tests; @After closes it.
        printer = new PrinterStandIn(0, null);
        address = "127.0.0.1:" + printer.getPort();
    }

    @After
    public void stopPrinter() throws Exception {
        printer.close();
    }

    @Test
    public void contextPrintWritesItsLogSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new Print(context);

        // Constructing a Print with a context is the only step, so the log should hold just its
        // settings line.
        List<String> log = Files.readAllLines(new File(context.getExternalFilesDir(null), "epos2.log").toPath());
        assertEquals(1, log.size());
        // The line carries tab-separated fields for the library version, the platform name, the OS
        // release and the device model; the assert message shows the whole line on failure.
        assertTrue(log.get(0), log.get(0).contains("\t1.9.0\tAndroid\t" + Build.VERSION.RELEASE + "\t" + Build.MODEL + "\t"));
    }

    @Test
    public void openGetStatusAndClose() throws Exception {
        Print print = new Print(RuntimeEnvironment.getApplication());
        // PrinterStandIn answers a DLE EOT request with these two numbers, so getStatus should
        // hand them back unchanged.
        printer.setStatus(Print.ST_OFF_LINE | Print.ST_COVER_OPEN, 3);
        int[] status = {0};
        int[] battery = {0};

        // Unlike a Print made without a context, this one may open as USB, here with
        // PrinterStandIn's address.
        print.openPrinter(Print.DEVTYPE_USB, address);
        print.getStatus(status, battery);
        print.closePrinter();

        assertEquals(Print.ST_OFF_LINE | Print.ST_COVER_OPEN, status[0]);
        assertEquals(3, battery[0]);
        // closed for real: the same Print opens again
        print.openPrinter(Print.DEVTYPE_TCP, address);
        print.closePrinter();
    }

    @Test
    public void beginAndEndTransaction() throws Exception {
        Print print = new Print();
        print.openPrinter(Print.DEVTYPE_TCP, address, Print.FALSE, Print.PARAM_DEFAULT);

        // Two rounds show that a transaction can begin again after it has ended on the same open
        // printer.
        print.beginTransaction();
        print.endTransaction();
        print.beginTransaction();
        print.endTransaction();
        print.closePrinter();
    }

    @Test
    public void sendDataPrintsTheBuilderWholeAndInOrder() throws Exception {
        Print print = new Print();
        Builder builder = new Builder();
        // The euro sign takes several bytes in UTF-8, the encoding that both Builder and printed()
        // use, so the exact match checks that no byte is lost, split or reordered.
        builder.addText("Total 12,50 \u20ac\n");
        builder.addText("Thank you\n");
        int[] status = {0};

        print.openPrinter(Print.DEVTYPE_BLUETOOTH, address);
        print.sendData(builder, 5000, status);
        print.closePrinter();

        assertEquals("Total 12,50 \u20ac\nThank you\n", printer.printed());
        assertEquals(Print.ST_PRINT_SUCCESS, status[0]);
    }

    @Test
    public void statusEventsReachTheListeners() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Print print = new Print(context);
        Print unmonitored = new Print(context);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        StatusChangeEventListener statusChange = (name, status) -> events.add(name + " status " + status);
        CoverOpenEventListener coverOpen = name -> events.add("cover open");
        CoverOkEventListener coverOk = name -> events.add("cover ok");
        PowerOffEventListener powerOff = name -> events.add("power off");
        print.setStatusChangeEventCallback(statusChange);
        print.setCoverOpenEventCallback(coverOpen);
        print.setCoverOkEventCallback(coverOk);
        print.setPowerOffEventCallback(powerOff);
        unmonitored.setStatusChangeEventCallback((name, status) -> events.add("unmonitored"));
        unmonitored.setCoverOpenEventCallback(name -> events.add("unmonitored"));

        // Both Prints share one printer; only the one opened with Print.TRUE should call its
        // listeners, and any call to the other's would add "unmonitored".
        unmonitored.openPrinter(Print.DEVTYPE_TCP, address, Print.FALSE, 20);
        print.openPrinter(Print.DEVTYPE_TCP, address, Print.TRUE, 20);
        printer.setStatus(Print.ST_COVER_OPEN, 0);
        // Each change gives the status-change call first, with the address as device name, then
        // the matching specific event.
        assertEquals(address + " status " + Print.ST_COVER_OPEN, events.poll(5, TimeUnit.SECONDS));
        assertEquals("cover open", events.poll(5, TimeUnit.SECONDS));
        printer.setStatus(0, 0);
        assertEquals(address + " status 0", events.poll(5, TimeUnit.SECONDS));
        assertEquals("cover ok", events.poll(5, TimeUnit.SECONDS));
        // Closing PrinterStandIn drops every link, which should show as ST_NO_RESPONSE followed by
        // a power-off event.
        printer.close();
        assertEquals(address + " status " + Print.ST_NO_RESPONSE, events.poll(5, TimeUnit.SECONDS));
        assertEquals("power off", events.poll(5, TimeUnit.SECONDS));
        print.closePrinter();
        unmonitored.closePrinter();
        // After both closes no event should remain, including any from the unmonitored Print.
        assertEquals(null, events.poll());

        // Each callback adds one log line: the address, the listener's hashCode in hex, then "0 1
        // status" for status changes or a single number for the others. subList skips the first
        // line, the settings line.
        List<String> log = Files.readAllLines(new File(context.getExternalFilesDir(null), "epos2.log").toPath());
        assertEquals(Arrays.asList(
                address + "\t" + Integer.toHexString(statusChange.hashCode()) + "\t0\t1\t" + Print.ST_COVER_OPEN,
                address + "\t" + Integer.toHexString(coverOpen.hashCode()) + "\t5",
                address + "\t" + Integer.toHexString(statusChange.hashCode()) + "\t0\t1\t0",
                address + "\t" + Integer.toHexString(coverOk.hashCode()) + "\t4",
                address + "\t" + Integer.toHexString(statusChange.hashCode()) + "\t0\t1\t" + Print.ST_NO_RESPONSE,
                address + "\t" + Integer.toHexString(powerOff.hashCode()) + "\t3"), log.subList(1, log.size()));
    }
}
