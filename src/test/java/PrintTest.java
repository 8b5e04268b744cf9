import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.epson.eposprint.Print;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The jobs of Print, each run as an app runs it, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private PrinterStandIn printer;
    private String address;

    @Before
    public void startPrinter() throws Exception {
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

        List<String> log = Files.readAllLines(new File(context.getExternalFilesDir(null), "epos2.log").toPath());
        assertEquals(1, log.size());
        assertTrue(log.get(0), log.get(0).contains("\t1.9.0\tAndroid\t" + Build.VERSION.RELEASE + "\t" + Build.MODEL + "\t"));
    }

    @Test
    public void openGetStatusAndClose() throws Exception {
        Print print = new Print(RuntimeEnvironment.getApplication());
        printer.setStatus(Print.ST_OFF_LINE | Print.ST_COVER_OPEN, 3);
        int[] status = {0};
        int[] battery = {0};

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

        print.beginTransaction();
        print.endTransaction();
        print.beginTransaction();
        print.endTransaction();
        print.closePrinter();
    }
}
