package velverix.common.constants;

/**
 * The server calls that can be cached for a later replay; cache records store the numeric code.
 */
public enum ApiEndpoint {
    FRST_INITIALIZE_API(1), CMP_REPORTAPI(2);

    private final int id;

    ApiEndpoint(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getValue() {
        return id;
    }
}
