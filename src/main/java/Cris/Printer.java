/*
 * Drives a serial-attached printer through the jssc library and logs each call to a per-day file.
 * ConnectDevice opens the port and sets the connected flag. The status, print and disconnect
 * methods check that flag first and return 20 when it is not in the state they need. StartPrint
 * and EndPrint toggle the StartPrint and StopPrint flags, and the logo, text, blank-line and
 * raw-command methods write only while StartPrint is true. All port, flag and logger state is
 * static, so every Printer instance shares one port and one set of flags. The device methods catch
 * exceptions and turn them into a result code or a fallback string.
 */
package Cris;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;

public class Printer {
    /**
     * Shared by all instances. ConnectDevice assigns it, a successful DisConnectDevice sets it
     * back to null, and every device read and write goes through it.
     */
    private static SerialPort serialPort = null;
    public static Thread thCoinAccept = null;
    /**
     * Gates PrintLogo, PrintTextLine, PrintBlankLine and both XChangeCommande overloads. The
     * StartPrint method sets it and EndPrint clears it.
     */
    public static Boolean StartPrint = false;
    public static Boolean StopPrint = false;
    public static Boolean isPortOpened = false;

    /**
     * Reassigned by every constructor call, but getLogger returns the same named logger each time,
     * so handlers and level persist across instances.
     */
    public static Logger PrinterLogger = null;
    /**
     * The current log file handler. WriteLog closes it and replaces it on every call.
     */
    private static volatile FileHandler fileHandler = null;
    /**
     * Day of year of the last date header written. 0 means no header yet, because Calendar numbers
     * days of the year from 1.
     */
    private static volatile int iPrevDayOfYear = 0;
    /**
     * Set only after openPort succeeds and cleared only by a DisConnectDevice whose close did not
     * throw. ConnectDevice refuses with 20 while it is true, and the status, print and disconnect
     * methods refuse with 20 while it is false.
     */
    public static Boolean isPrinterDeviceConnected = false;

    /**
     * Only the first construction adds a ConsoleHandler to the shared logger.
     */
    public Printer() {
        PrinterLogger = Logger.getLogger(Printer.class.getName());
        PrinterLogger.setLevel(Common.GetLogLevel());
        if (PrinterLogger.getHandlers().length == 0) {
            PrinterLogger.addHandler(new ConsoleHandler());
        }
    }

    /**
     * Reopens the log file on every call, so output moves to a new file as soon as the day of year
     * changes. The name ends in the year and the day of year, for example ending Log<year>.33 on
     * day 33. The handler appends, so reopening the same file within one day keeps earlier lines.
     */
    private void WriteLog(Level objLevel, String strLog) {
        try {
            // Reads the volatile field once, so the handler removed from the logger is the same
            // one that is closed.
            FileHandler fh = fileHandler;
            if (fh != null) {
                PrinterLogger.removeHandler(fh);
                fh.close();
            }
            Calendar cal = Calendar.getInstance();
            int iYear = cal.get(Calendar.YEAR);
            int iDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
            String strFileName = GlobalMembers.LogDirPath() + File.separator
                    + "AVRMAPI_"
                    + GlobalMembers.strHostName
                    + "Log" + iYear + "." + iDayOfYear;

            File logFile = new File(strFileName);
            // Creates the log directory if it is absent. createNewFile leaves an existing file as
            // it is.
            logFile.getParentFile().mkdirs();
            logFile.createNewFile();
            fileHandler = new FileHandler(strFileName, true);
            fileHandler.setFormatter(new MyFormatter());
            fileHandler.setFilter(new MyFilter());
            PrinterLogger.addHandler(fileHandler);
            // Writes a date header at the first call after startup and again whenever the day of
            // year differs from the last header. The header is logged at the caller's level.
            if (iPrevDayOfYear == 0 || iPrevDayOfYear != iDayOfYear) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
                PrinterLogger.log(objLevel, "Date: " + simpleDateFormat.format(new Date()));
                iPrevDayOfYear = iDayOfYear;
            }
            PrinterLogger.log(objLevel, strLog);
        } catch (SecurityException | IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns 20 without touching the port when already connected, and 0 when the first status
     * byte of the reply is 00. It returns 28 on any exception, including an open or parse failure.
     */
    public int ConnectDevice(int PortID, int timeout) {
        Printer_CRDResponse objCRDResponse = new Printer_CRDResponse();
        try {
            if (isPrinterDeviceConnected) {
                return 20;
            }
            MyFormatter.strSourceMethodName = "ConnectDevice";

            String strComPort = "";
            // Only PortID 5, 6 and 7 select a device path. 6 and 7 both map to /dev/ttyACM1, and
            // any other value leaves the name empty.
            if (PortID == 5) {
                strComPort = "/dev/ttyACM0";
            }
            if (PortID == 6 || PortID == 7) {
                strComPort = "/dev/ttyACM1";
            }
            WriteLog(Level.INFO, "PortId:" + strComPort + "; Timeout: " + timeout);
            serialPort = new SerialPort(strComPort);
            if (serialPort != null) {
                if (serialPort.openPort()) {
                    isPortOpened = true;
                    // The device is marked connected only once its port has opened, so a failed
                    // open leaves later calls free to connect again.
                    isPrinterDeviceConnected = true;
                    // The line settings are applied only after the open succeeds: 38400 baud, 8
                    // data bits, 1 stop bit, no parity.
                    serialPort.setParams(SerialPort.BAUDRATE_38400, SerialPort.DATABITS_8,
                            SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                }
                // The pauses after each write come before the single read of the reply. There is
                // no retry, so a reply that arrives later than 500 ms after the second command is
                // not read here.
                byte[] blackmark = new byte[] { 0x1D, 0x45, 0x00 };
                serialPort.writeBytes(blackmark);
                Thread.sleep(200);

                byte[] status = new byte[] { 0x1D, 0x72, 0x01 };
                serialPort.writeBytes(status);
                Thread.sleep(500);
                objCRDResponse.res = serialPort.readHexString();
                // The first status byte arrives as two hex digits
                int firstStatus = Integer.parseInt(objCRDResponse.res.substring(0, 2), 16);
                // Only a first byte of 0 sets the response. For example, a reply beginning "00"
                // parses to 0 and returns 0, while "04" parses to 4 and leaves the response
                // unchanged.
                switch (firstStatus) {
                    case 0:
                        objCRDResponse.response = 0;
                        break;
                    default:
                        break;
                }

            } else {
                objCRDResponse.response = 28;
            }
        } catch (Exception e) {
            // Any exception while opening, configuring, writing, reading or parsing ends here with
            // 28.
            objCRDResponse.response = 28;
            WriteLog(Level.WARNING, e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            WriteLog(Level.FINEST, errors.toString());
        }
        WriteLog(Level.FINEST, "Return value- " + objCRDResponse.response);
        return objCRDResponse.response;
    }

    /**
     * Returns the device's reply text. It returns "01.00.00" when the read yields null and
     * "00.00.00" on any exception. It does not check the connected flag, so with no open port the
     * write throws and "00.00.00" is returned.
     */
    public String GetPrinterFWVersion() {
        MyFormatter.strSourceMethodName = "GetPrinterFWVersion";
        WriteLog(Level.INFO, "called");
        String response = "";
        try {
            byte[] versionRequest = new byte[] { 0x1D, 0x49, 0x41 };
            serialPort.writeBytes(versionRequest);
            // A shorter 100 ms wait than the status commands use, before a single read.
            Thread.sleep(100);
            response = serialPort.readString();
            if (response == null) {
                response = "01.00.00";
            }
        } catch (Exception e) {
            response = "00.00.00";
            WriteLog(Level.WARNING, e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            WriteLog(Level.FINEST, errors.toString());
        }
        return response;
    }

    /**
     * Returns the fixed string "01.00.00" and logs it. No device I/O takes place.
     */
    public String GetNativeLibVersion() {
        MyFormatter.strSourceMethodName = "GetNativeLibVersion";
        WriteLog(Level.INFO, "called");
        String response = "";
        try {
            response = "01.00.00";
        } catch (Exception e) {
            response = "00.00.00";
            WriteLog(Level.WARNING, e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            WriteLog(Level.FINEST, errors.toString());
        }
        WriteLog(Level.FINEST, "Return value- " + response);
        return response;
    }

    /**
     * Sends the status command and maps the first status byte of the reply to a result code. It
     * returns 20 when not connected and 28 on any exception.
     */
    public int GetPrinterStatus(int Timeout) {
        MyFormatter.strSourceMethodName = "GetPrinterStatus";
        WriteLog(Level.INFO, "called");
        Printer_CRDResponse objCRDResponse = new Printer_CRDResponse();
        try {
            if (!isPrinterDeviceConnected) {
                return 20;
            }
            byte[] status = new byte[] { 0x1B, 0x53 };
            serialPort.writeBytes(status);
            Thread.sleep(500);
            objCRDResponse.res = serialPort.readHexString();
            // Echoes the raw hex reply to standard output as well as parsing it.
            System.out.println(objCRDResponse.res);
            int firstStatus = Integer.parseInt(objCRDResponse.res.substring(0, 2), 16);
            // Two status values share a result: 1 and 3 both map to 6. For example, a reply
            // "08..." parses to 8 and returns 5, while "0A..." parses to 10 and falls to the
            // default 28.
            switch (firstStatus) {
                case 0:
                    objCRDResponse.response = 1;
                    break;
                case 1:
                    objCRDResponse.response = 6;
                    break;
                case 2:
                    objCRDResponse.response = 2;
                    break;
                case 3:
                    objCRDResponse.response = 6;
                    break;
                case 4:
                    objCRDResponse.response = 31;
                    break;
                case 8:
                    objCRDResponse.response = 5;
                    break;
                default:
                    objCRDResponse.response = 28;
                    break;
            }
        } catch (Exception e) {
            objCRDResponse.response = 28;
            WriteLog(Level.WARNING, e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            WriteLog(Level.FINEST, errors.toString());
        }
        WriteLog(Level.FINEST, "Return value- " + objCRDResponse.response);
        return objCRDResponse.response;
    }

    /**
     * Returns 20 if not connected and 0 after closing the port. It returns 28 only if the close
     * throws.
     */
    public int DisConnectDevice(int Timeout) {
        MyFormatter.strSourceMethodName = "DisConnectDevice";
        WriteLog(Level.INFO, "called");
        Printer_CRDResponse objCRDResponse = new Printer_CRDResponse();
        try {
            if (!isPrinterDeviceConnected) {
                return 20;
            }
            // isPortOpened is cleared before closePort, but the port reference and the connected
            // flag are cleared only after closePort returns. A throwing close therefore leaves the
            // device marked connected, and a later call can try again.
            isPortOpened = false;
            serialPort.closePort();
            serialPort = null;
            isPrinterDeviceConnected = false;
            // The success path returns here, so only the exception path reaches the result log
            // below.
            return 0;
        } catch (Exception e) {
            objCRDResponse.response = 28;
            WriteLog(Level.WARNING, e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            WriteLog(Level.FINEST, errors.toString());
        }
        WriteLog(Level.FINEST, "Return value- " + objCRDResponse.response);
        return objCRDResponse.response;
    }

    /**
     * Only sets the flags that gate printing. PrintLogo, PrintTextLine, PrintBlankLine and both
     * XChangeCommande overloads return 1 while StartPrint is false.
     */
    public int StartPrint(int Timeout) {
        MyFormatter.strSourceMethodName = "StartPrint";
        WriteLog(Level.INFO, "called");
        Printer_CRDResponse objCRDResponse = new Printer_CRDResponse();
        try {
            if (!isPrinterDeviceConnected) {
                return 20;
            }
            // Clearing StopPrint together with setting StartPrint keeps the two flags opposite
            // after each StartPrint or EndPrint call.
            StopPrint = false;
            StartPrint = true;
            objCRDResponse.response = 0;
        } catch (Exception e) {
            objCRDResponse.response = 28;
            WriteLog(Level.WARNING, e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            WriteLog(Level.FINEST, errors.toString());
        }
        WriteLog(Level.FINEST, "Return value- " + objCRDResponse.response);
        return objCRDResponse.response;
    }

    public int EndPrint(int PaperCuttingMethod, int Timeout) {
        MyFormatter.strSourceMethodName = "EndPrint";
        WriteLog(Level.INFO, "called");
        Printer_CRDResponse objCRDResponse = new Printer_CRDResponse();
        try {
            if (!isPrinterDeviceConnected) {
                return 20;
            }
            // The flags are flipped before the cut bytes are written, so the print methods refuse
            // with 1 even if the write then throws.
            StopPrint = true;
            StartPrint = false;
            byte[] cut = new byte[] { 0x1B, 0x69 };
            serialPort.writeBytes(cut);
            objCRDResponse.response = 0;
            // firstStatus is set to 0 here, so the switch selects case 0, and a write that does
            // not throw returns 0.
            int firstStatus = 0;
            switch (firstStatus) {
                case 0:
                    objCRDResponse.response = 0;
                    break;
                case 1:
                    objCRDResponse.response = 3;
                    break;
                case 2:
                    objCRDResponse.response = 1;
                    break;
                case 3:
                    objCRDResponse.response = 4;
                    break;
                case 8:
                    objCRDResponse.response = 3;
                    break;
                default:
                    objCRDResponse.response = 31;
                    break;
            }

        } catch (Exception e) {
            objCRDResponse.response = 28;
            WriteLog(Level.WARNING, e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            WriteLog(Level.FINEST, errors.toString());
        }
        WriteLog(Level.FINEST, "Return value- " + objCRDResponse.response);
        return objCRDResponse.response;
    }

    // Sends the logo bytes wrapped in alignment commands, then resets to left alignment
    public int PrintLogo(byte[] Logo, int Alignment, int Timeout) {
        MyFormatter.strSourceMethodName = "PrintLogo";
        WriteLog(Level.INFO, "called");
        Printer_CRDResponse objCRDResponse = new Printer_CRDResponse();
        byte[] justify = null;
        // Alignment 1 sends third byte 0x00 and 2 sends 0x02. Alignment 0 and every other value
        // send 0x01. The sequence is built before the connection check.
        switch (Alignment) {
            case 0:
                justify = new byte[] { 0x1B, 0x61, 0x01 };
                break;
            case 1:
                justify = new byte[] { 0x1B, 0x61, 0x00 };
                break;
            case 2:
                justify = new byte[] { 0x1B, 0x61, 0x02 };
                break;
            default:
                justify = new byte[] { 0x1B, 0x61, 0x01 };
                break;
        }
        try {

            if (!isPrinterDeviceConnected) {
                return 20;
            }
            // Returns 1 without writing anything when StartPrint is false.
            if (StartPrint) {
                // The method pauses 500 ms before and after the single write.
                Thread.sleep(500);
                byte[] ljustify = new byte[] { 0x1B, 0x61, 0x00 };

                // Everything goes out in one write. For a 100-byte Logo the buffer is 106 bytes,
                // with the logo at offsets 3 to 102 and the trailing alignment bytes at 103 to
                // 105. A null Logo throws here and yields 28.
                byte[] combined = new byte[justify.length + Logo.length + ljustify.length];

                System.arraycopy(justify, 0, combined, 0, justify.length);
                System.arraycopy(Logo, 0, combined, justify.length, Logo.length);
                System.arraycopy(ljustify, 0, combined, justify.length + Logo.length, ljustify.length);

                serialPort.writeBytes(combined);

                Thread.sleep(500);
                // As in EndPrint, firstStatus is set to 0, so a write that does not throw returns
                // 0.
                int firstStatus = 0;
                switch (firstStatus) {
                    case 0:
                        objCRDResponse.response = 0;
                        break;
                    case 1:
                        objCRDResponse.response = 3;
                        break;
                    case 2:
                        objCRDResponse.response = 1;
                        break;
                    case 3:
                        objCRDResponse.response = 4;
                        break;
                    case 8:
                        objCRDResponse.response = 3;
                        break;
                    default:
                        objCRDResponse.response = 31;
                        break;
                }

            } else {
                objCRDResponse.response = 1;
            }
        } catch (Exception e) {
            objCRDResponse.response = 28;
            WriteLog(Level.WARNING, e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            WriteLog(Level.FINEST, errors.toString());
        }
        WriteLog(Level.FINEST, "Return value- " + objCRDResponse.response);
        return objCRDResponse.response;
    }

    public int PrintTextLine(String Text, int Alignment, int Timeout) {
        MyFormatter.strSourceMethodName = "PrintTextLine";
        WriteLog(Level.INFO, "called");
        // A newline is appended to the text, and getBytes uses the platform default charset. A
        // null Text becomes the characters "null" through string concatenation.
        byte[] textBytes = (Text + "\n").getBytes();
        Printer_CRDResponse objCRDResponse = new Printer_CRDResponse();
        byte[] justify = null;
        // The alignment mapping is the same as in PrintLogo: 1 gives 0x00, 2 gives 0x02, and
        // anything else gives 0x01.
        switch (Alignment) {
            case 0:
                justify = new byte[] { 0x1B, 0x61, 0x01 };
                break;
            case 1:
                justify = new byte[] { 0x1B, 0x61, 0x00 };
                break;
            case 2:
                justify = new byte[] { 0x1B, 0x61, 0x02 };
                break;
            default:
                justify = new byte[] { 0x1B, 0x61, 0x01 };
                break;
        }
        try {
            if (!isPrinterDeviceConnected) {
                return 20;
            }
            if (StartPrint) {
                byte[] ljustify = new byte[] { 0x1B, 0x61, 0x00 };
                // For Text "AB" the payload is 3 bytes (A, B and the newline), so the buffer holds
                // 9 bytes: 3 alignment bytes, 3 text bytes and 3 trailing bytes.
                byte[] combined = new byte[justify.length + textBytes.length + ljustify.length];
                System.arraycopy(justify, 0, combined, 0, justify.length);
                System.arraycopy(textBytes, 0, combined, justify.length, textBytes.length);
                System.arraycopy(ljustify, 0, combined, justify.length + textBytes.length, ljustify.length);
                serialPort.writeBytes(combined);
                Thread.sleep(500);
                objCRDResponse.response = 0;
            } else {
                objCRDResponse.response = 1;
            }
        } catch (Exception e) {
            objCRDResponse.response = 28;
            WriteLog(Level.WARNING, e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            WriteLog(Level.FINEST, errors.toString());
        }
        WriteLog(Level.FINEST, "Return value- " + objCRDResponse.response);
        return objCRDResponse.response;
    }

    public int PrintBlankLine(int Timeout) {
        MyFormatter.strSourceMethodName = "PrintBlankLine";
        WriteLog(Level.INFO, "called");
        Printer_CRDResponse objCRDResponse = new Printer_CRDResponse();
        try {
            if (!isPrinterDeviceConnected) {
                return 20;
            }
            if (StartPrint) {
                // A space followed by a newline, 2 bytes in the default charset, sent as one write
                // followed by a 200 ms pause.
                byte[] blankLine = (" " + "\n").getBytes();
                serialPort.writeBytes(blankLine);
                Thread.sleep(200);
                objCRDResponse.response = 0;
            } else {
                objCRDResponse.response = 1;
            }
        } catch (Exception e) {
            objCRDResponse.response = 28;
            WriteLog(Level.WARNING, e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            WriteLog(Level.FINEST, errors.toString());
        }
        WriteLog(Level.FINEST, "Return value- " + objCRDResponse.response);
        return objCRDResponse.response;
    }

    public int XChangeCommande(String Command, int Timeout) {
        MyFormatter.strSourceMethodName = "XChangeCommande";
        WriteLog(Level.INFO, "called");
        Printer_CRDResponse objCRDResponse = new Printer_CRDResponse();
        try {
            if (!isPrinterDeviceConnected) {
                return 20;
            }
            if (StartPrint) {
                // Only the text before the first '#' selects the command; the rest is ignored. The
                // keyword is lower-cased, so "CUT#1" selects cut. An empty Command splits to one
                // empty token, which matches no keyword.
                String[] splitData = Command.split("#");
                byte[] commandBytes = null;
                // Each recognised keyword maps to one fixed byte sequence. Any other keyword
                // leaves commandBytes null before the write.
                switch (splitData[0].toLowerCase()) {
                    case "lf":
                        commandBytes = new byte[] { 0x0A };
                        break;
                    case "cut":
                        commandBytes = new byte[] { 0x1B, 0x69 };
                        break;
                    case "left":
                        commandBytes = new byte[] { 0x1B, 0x61, 0x30 };
                        break;
                    case "center":
                        commandBytes = new byte[] { 0x1B, 0x61, 0x31 };
                        break;
                    case "right":
                        commandBytes = new byte[] { 0x1B, 0x61, 0x32 };
                        break;
                    case "reset":
                        commandBytes = new byte[] { 0x1B, 0x40 };
                        break;
                    case "normal":
                        commandBytes = new byte[] { 0x1B, 0x21, 0x00 };
                        break;
                    case "dbwidth":
                        commandBytes = new byte[] { 0x1B, 0x21, 0x20 };
                        break;
                    case "bold":
                        commandBytes = new byte[] { 0x1B, 0x21, 0x08 };
                        break;
                }
                serialPort.writeBytes(commandBytes);
                Thread.sleep(100);
                objCRDResponse.response = 0;
            } else {
                objCRDResponse.response = 1;
            }
        } catch (Exception e) {
            objCRDResponse.response = 28;
            // Prints the stack trace to standard error as well as to the log below.
            e.printStackTrace();
            WriteLog(Level.WARNING, e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            WriteLog(Level.FINEST, errors.toString());
        }
        WriteLog(Level.FINEST, "Return value- " + objCRDResponse.response);
        return objCRDResponse.response;
    }

    /**
     * Sends the caller's bytes unchanged in one write, with no keyword parsing, then waits 100 ms.
     * It returns 20 when not connected, 1 when StartPrint is false, and 28 on any exception.
     */
    public int XChangeCommande(byte[] Command, int Timeout) {
        MyFormatter.strSourceMethodName = "XChangeCommande";
        WriteLog(Level.INFO, "called");
        Printer_CRDResponse objCRDResponse = new Printer_CRDResponse();
        try {
            if (!isPrinterDeviceConnected) {
                return 20;
            }
            if (StartPrint) {
                serialPort.writeBytes(Command);
                Thread.sleep(100);
            } else {
                objCRDResponse.response = 1;
            }
        } catch (Exception e) {
            objCRDResponse.response = 28;
            e.printStackTrace();
            WriteLog(Level.WARNING, e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            WriteLog(Level.FINEST, errors.toString());
        }
        WriteLog(Level.FINEST, "Return value- " + objCRDResponse.response);
        return objCRDResponse.response;
    }
}
