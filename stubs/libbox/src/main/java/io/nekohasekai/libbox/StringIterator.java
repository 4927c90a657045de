// Stand-in for the engine library (libbox): a single-pass list of strings.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();
    String next();
    int len();
}
