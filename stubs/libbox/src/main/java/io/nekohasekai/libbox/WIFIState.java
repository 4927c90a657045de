// Stand-in for the engine library (libbox): a type the app only names.
package io.nekohasekai.libbox;

/**
 * Unlike libbox's WIFIState, which holds an SSID and BSSID, this stub is empty.
 */
public class WIFIState {
}
