package velverix.common.constants;

/**
 * How a cached call is sent; cache records store the numeric code.
 */
public enum ApiUrlType {
    GET_UrlType(1);

    private final int id;

    ApiUrlType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getValue() {
        return id;
    }
}
