// Stand-in for the engine library (libbox): app lists that replace the tun inbound's own.
package io.nekohasekai.libbox;

public final class OverrideOptions {
    private StringIterator includePackage;
    private StringIterator excludePackage;

    public StringIterator getIncludePackage() { return includePackage; }
    public void setIncludePackage(StringIterator includePackage) { this.includePackage = includePackage; }
    public StringIterator getExcludePackage() { return excludePackage; }
    public void setExcludePackage(StringIterator excludePackage) { this.excludePackage = excludePackage; }
}
