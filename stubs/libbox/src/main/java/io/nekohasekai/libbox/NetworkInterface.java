// Stand-in for the engine library (libbox): one network interface as the platform reports it.
package io.nekohasekai.libbox;

/**
 * Mutable holder for an interface's name, index, MTU, addresses and flags, stored unchecked.
 */
public final class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private StringIterator addresses;
    private int flags;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public int getMTU() { return mtu; }
    public void setMTU(int mtu) { this.mtu = mtu; }
    public StringIterator getAddresses() { return addresses; }
    public void setAddresses(StringIterator addresses) { this.addresses = addresses; }
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }
}
