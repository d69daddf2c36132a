/*
 * Callback receiving integer status codes from the mirroring clients.
 */
package com.belnenex.mirror;

public interface AndroidMirrorStatusListener {
    public void onStatusCode(int statusCode);
}
