/*
 * Declares one method, myStop, with no arguments or result.
 */
package com.zalletia.escreen.util;

public interface IStop {
    void myStop();
}
