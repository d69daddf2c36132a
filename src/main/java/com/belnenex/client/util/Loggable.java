package com.belnenex.client.util;

/** Something that logs through LogHelper. */
public interface Loggable {
    void D(Object... objects);

    void E(Object... objects);
}
