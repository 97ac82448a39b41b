package kd.bos.govern.eventdata.reporter;

import kd.bos.govern.eventdata.EventData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the host platform's governance reporter: the event goes to the log.
 */
public class EventDataReporter {
    private static final Log logger = LogFactory.getLog(EventDataReporter.class);

    public static void report(EventData eventData) {
        logger.warn("event reported: " + eventData);
    }
}
