/*
 * Kinds of network connection: none, Wi-Fi, 2G, 3G or 4G.
 */
package velverix.sdk.network;

public enum NetworkType {
    NO_NETWORK, WIFI_NETWORK, TWOG_NETWORK, THREEG_NETWORK1, FOURG_NETWORK1
}
