package velverix.analytics;

import java.util.Comparator;

import org.json.JSONObject;

import velverix.context.rules.CacheRecord;

/**
 * Orders feedback campaign records by their start time "sd", earliest first. A record that cannot
 * be read counts as starting at 0.
 */
class FeedbackComparator implements Comparator<CacheRecord> {

    @Override
    public int compare(CacheRecord a, CacheRecord b) {
        return Long.compare(startOf(a), startOf(b));
    }

    private static long startOf(CacheRecord record) {
        try {
            return new JSONObject(record.getData()).optLong("sd");
        } catch (Exception e) {
            return 0;
        }
    }
}
