/*
 * Declares one callback, getNext, that receives a single int flag.
 */
package com.zalletia.escreen.util;

public interface ISocketHandlerCallback {
    void getNext(int flg);
}
