package Cris;

/**
 * A short example of a kiosk program: prints each command-line argument as a line of a ticket
 * and each call's return code.
 */
public class Example {
    public static void main(String[] args) {
        Printer printer = new Printer();
        // Each call's return code is printed, and a failed connect does not stop the later calls.
        System.out.println("ConnectDevice: " + printer.ConnectDevice(5, 1000));
        System.out.println("GetPrinterStatus: " + printer.GetPrinterStatus(1000));
        System.out.println("StartPrint: " + printer.StartPrint(1000));
        for (String strLine : args) {
            // Each argument becomes one ticket line with alignment 0, which the tests show as
            // centred.
            System.out.println("PrintTextLine: " + printer.PrintTextLine(strLine, 0, 1000));
        }
        System.out.println("PrintBlankLine: " + printer.PrintBlankLine(1000));
        System.out.println("EndPrint: " + printer.EndPrint(0, 1000));
        System.out.println("DisConnectDevice: " + printer.DisConnectDevice(1000));
    }
}
