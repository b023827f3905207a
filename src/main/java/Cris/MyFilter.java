package Cris;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Passes a record whose level is at or above Common.GetLogLevel().
 */
public class MyFilter implements Filter {
    @Override
    public boolean isLoggable(LogRecord record) {
        // Reads LogLevel again for every record, so an invalid value throws here each time.
        return record.getLevel().intValue() >= Common.GetLogLevel().intValue();
    }
}
