package Cris;

/**
 * One reply of the printer: the text that the port gave and the return code of the call.
 */
public class Printer_CRDResponse {
    public String res = null;
    /**
     * Stays 0, and res stays null, until a call fills them.
     */
    public int response = 0;
}
