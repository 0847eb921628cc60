/*
 * A plain row holder for ContextDb, where every field maps to one column of the tables ContextDb
 * creates. The fields are package-private so that ContextDb fills them straight from a cursor.
 * Callers set the table name and the data, then insertRecord writes the row id back into id, and
 * updateRecord and deleteRecord find the row again by that id.
 */
package velverix.context.rules;

/**
 * One row of a ContextDb table. Times the SDK sets here are in epoch seconds, except the run and
 * shown times, which are milliseconds.
 */
public class CacheRecord {
    /**
     * Stays -1 until insertRecord stores the row id that SQLite returns. Update and delete match
     * _id against it, so a record that was never inserted matches no row.
     */
    long id = -1;
    /**
     * Must be the name of an SdkConfig value, because each table is named after one.
     */
    String tableName = "";
    String data = "";
    long createdAt = 0;
    long lastUpdated = 0;
    String name = "";
    String action = "";
    String label = "";
    int showCount = 0;
    int sentCount = 0;
    long lastRunTime = 0;
    long lastShownTime = 0;
    int state = 0;
    int urlType = 0;
    int endpoint = 0;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * A cached call's data is its query string.
     */
    public String getRequestData() {
        return data;
    }

    /**
     * When the record was made.
     */
    public long getTime() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Writes the same field as setCreatedAt. getTime reads it back, and getRecords filters on it.
     */
    public void setTimestamp(long timestamp) {
        this.createdAt = timestamp;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public int getSentCount() {
        return sentCount;
    }

    public void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public long getLastShownTime() {
        return lastShownTime;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getUrlType() {
        return urlType;
    }

    public void setUrlType(int urlType) {
        this.urlType = urlType;
    }

    /**
     * The ApiEndpoint code of a cached call.
     */
    public int getApiCallType() {
        return endpoint;
    }

    public void setEndpoint(int endpoint) {
        this.endpoint = endpoint;
    }
}
