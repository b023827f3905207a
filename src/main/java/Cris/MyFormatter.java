package Cris;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: date and time to the millisecond, level, the calling method's name and the
 * message.
 */
public class MyFormatter extends Formatter {
    /**
     * Shared by all formatters and not taken from the record, so it must be set before each record
     * is logged.
     */
    public static String strSourceMethodName = "";

    @Override
    public String format(LogRecord record) {
        // A new SimpleDateFormat on each call, because instances are not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return simpleDateFormat.format(new Date(record.getMillis())) + " " + record.getLevel() + " "
                + strSourceMethodName + " " + formatMessage(record) + System.lineSeparator();
    }
}
