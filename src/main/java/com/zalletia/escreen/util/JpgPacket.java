/*
 * Holds the fields of one JPEG packet, with package access and no methods.
 */
package com.zalletia.escreen.util;

public class JpgPacket {
    int command;
    int dataLenght;
    byte[] data;

    int jpgLenght;
    int jpgNum;
    int rotation;
}
