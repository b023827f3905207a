/*
 * Runs a Python stub printer as a child process and checks Printer's return codes against the
 * lines the stub logs of what it received. One Printer serves every test. Before each test its
 * static StartPrint flag is cleared. After each test it is disconnected and any stub still running
 * is stopped.
 */
package Cris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives Printer as a kiosk program does, against the printer's stand-in, stubs/printer.py.
 */
public class PrinterTest {
    private static Printer printer;
    private Process standIn;
    private BufferedReader standInOutput;

    @BeforeClass
    public static void CreatePrinter() {
        printer = new Printer();
    }

    @Before
    public void NoPrintStarted() {
        // PrintsTicket and SendsRawBytes expect calls to give 1 until StartPrint is called, so a
        // print started in an earlier test must not carry over.
        Printer.StartPrint = false;
    }

    @After
    public void Disconnect() throws Exception {
        // Runs even when the test never connected or already disconnected, and its return code is
        // ignored.
        printer.DisConnectDevice(100);
        if (standIn != null) {
            Stop();
        }
    }

    private void Start(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/printer.py"));
        command.addAll(Arrays.asList(args));
        standIn = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        standInOutput = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        // Blocks until the stub's first line, so the calls that follow find it running; any other
        // first line fails the test.
        assertEquals("ready", standInOutput.readLine());
    }

    /** Stops the stand-in and gives the lines it printed after "ready". */
    private List<String> Stop() throws Exception {
        // The process ends before its output is read, so the loop below stops at end of stream
        // instead of blocking. Clearing standIn keeps Disconnect from stopping it twice.
        standIn.toHandle().destroy();
        standIn.waitFor();
        standIn = null;
        List<String> lines = new ArrayList<>();
        for (String line; (line = standInOutput.readLine()) != null;) {
            lines.add(line);
        }
        return lines;
    }

    @Test
    public void ConnectsAndDisconnects() throws Exception {
        // With no stub running, connecting gives 28. A second connect while connected gives 20, as
        // does a second disconnect.
        assertEquals(28, printer.ConnectDevice(5, 100));
        Start();
        assertEquals(0, printer.ConnectDevice(5, 100));
        assertEquals(20, printer.ConnectDevice(5, 100));
        assertEquals(0, printer.DisConnectDevice(100));
        assertEquals(20, printer.DisConnectDevice(100));
        assertEquals(0, printer.ConnectDevice(6, 100));
        assertEquals(Arrays.asList("command 1D4500", "status 00", "command 1D4500", "status 00"), Stop());
    }

    @Test
    public void ReadsFirmwareVersion() throws Exception {
        Start("--firmware", "09.08.07");
        printer.ConnectDevice(5, 100);
        assertEquals("09.08.07", printer.GetPrinterFWVersion());
    }

    @Test
    public void MapsStatusByte() throws Exception {
        // Each pair is the status value passed to the stub and the code GetPrinterStatus should
        // return for it.
        int[][] cases = { { 0, 1 }, { 8, 5 }, { 16, 28 } };
        for (int[] c : cases) {
            Start("--status", String.valueOf(c[0]));
            printer.ConnectDevice(5, 100);
            assertEquals(c[1], printer.GetPrinterStatus(100));
            printer.DisConnectDevice(100);
            Stop();
        }
    }

    @Test
    public void PrintsTicket() throws Exception {
        Start();
        printer.ConnectDevice(5, 100);
        assertEquals(1, printer.PrintTextLine("early", 0, 100));
        assertEquals(0, printer.StartPrint(100));
        assertEquals(0, printer.PrintTextLine("zero", 0, 100));
        assertEquals(0, printer.PrintTextLine("one", 1, 100));
        assertEquals(0, printer.PrintTextLine("two", 2, 100));
        assertEquals(0, printer.PrintBlankLine(100));
        assertEquals(0, printer.EndPrint(0, 100));
        assertEquals(1, printer.PrintTextLine("late", 0, 100));
        // Alignments 0, 1 and 2 come out centre, left and right. The blank line is logged as a
        // left line holding a space, and EndPrint(0) as a cut.
        assertEquals(Arrays.asList("command 1D4500", "status 00", "line center zero", "line left one",
                "line right two", "line left  ", "cut"), Stop());
    }

    @Test
    public void PrintsLogo() throws Exception {
        Start();
        printer.ConnectDevice(5, 100);
        printer.StartPrint(100);
        byte[] logo = { 0x1D, 0x76, 0x30, 0x00, 0x02, 0x00, 0x03, 0x00, 1, 2, 3, 4, 5, 6 };
        assertEquals(0, printer.PrintLogo(logo, 1, 100));
        assertTrue(Stop().contains("logo 2x3"));
    }

    @Test
    public void SendsNamedCommands() throws Exception {
        Start();
        printer.ConnectDevice(5, 100);
        printer.StartPrint(100);
        // Text after # does not change the command, so the stub logs a bare cut. An unknown name
        // gives 28 and sends nothing.
        assertEquals(0, printer.XChangeCommande("CUT#anything", 100));
        assertEquals(0, printer.XChangeCommande("bold", 100));
        assertEquals(28, printer.XChangeCommande("nothing", 100));
        assertEquals(Arrays.asList("command 1D4500", "status 00", "cut", "command 1B2108"), Stop());
    }

    @Test
    public void SendsRawBytes() throws Exception {
        Start();
        printer.ConnectDevice(5, 100);
        byte[] bytes = { 0x1B, 0x33, 0x05 };
        // Before StartPrint the raw bytes are refused with 1 and never reach the stub. Afterwards
        // they are forwarded unchanged.
        assertEquals(1, printer.XChangeCommande(bytes, 100));
        printer.StartPrint(100);
        assertEquals(0, printer.XChangeCommande(bytes, 100));
        assertEquals(Arrays.asList("command 1D4500", "status 00", "command 1B3305"), Stop());
    }

    @Test
    public void LogsEachCallToTheDaysFile() throws Exception {
        Calendar cal = Calendar.getInstance();
        // The name joins the host name with the current year and day of the year, so each day
        // writes a new file.
        File log = new File(GlobalMembers.LogDirPath(), "AVRMAPI_" + GlobalMembers.strHostName + "Log"
                + cal.get(Calendar.YEAR) + "." + cal.get(Calendar.DAY_OF_YEAR));
        printer.GetNativeLibVersion();
        List<String> lines = Files.readAllLines(log.toPath());
        int end = lines.size();
        assertTrue(lines.get(end - 2).endsWith(" INFO GetNativeLibVersion called"));
        assertTrue(lines.get(end - 1).endsWith(" FINEST GetNativeLibVersion Return value- 01.00.00"));
        // At INFO the FINEST return-value line is dropped, so exactly one line is added.
        System.setProperty("LogLevel", "INFO");
        try {
            new Printer().GetNativeLibVersion();
        } finally {
            // Restored in finally so a failing call does not leave later tests logging at INFO.
            System.clearProperty("LogLevel");
            new Printer();
        }
        lines = Files.readAllLines(log.toPath());
        assertEquals(end + 1, lines.size());
        assertTrue(lines.get(end).endsWith(" INFO GetNativeLibVersion called"));
    }
}
