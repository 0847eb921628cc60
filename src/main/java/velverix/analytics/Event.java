package velverix.analytics;

import java.util.Map;

/**
 * One tagged event as EventSender sends it; the timestamp is in epoch seconds.
 */
class Event {
    String key;
    int count;
    double sum;
    Map segmentation;
    long timestamp;
}
