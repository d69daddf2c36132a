package com.zalletia.hisenseshare.tvremote;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The TV's reply to "GETAPPINFOSEVNET\r\n1\r\n\r\n", all ints 4 bytes big-endian:
 * <pre>
 * int  total length of the reply in bytes, this int included
 * then, until that length, one entry per app:
 *   int n, n bytes  package name (UTF-8)
 *   int n, n bytes  app name (UTF-8)
 *   int n, n bytes  icon (PNG or JPEG; n may be 0)
 * </pre>
 * The reply and the TV's address are cached in <external storage>/.esharecache/AppsInfoData and
 * AppsInfoIp (/sdcard/.esharecache/ on a phone), the files the remote screens delete when they close.
 */
public class AppInfoHelper {


    public static class Appinfo {
        public String packageName;
        public String appName;
        public byte[] appIcon;
    }

    /** Filled in place by parsebuffer: the apps grid keeps this list object. */
    public ArrayList<Appinfo> appList = new ArrayList<Appinfo>();

    public static int getInt(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    /** True when the first int is the buffer's length and the entries fill it exactly. */
    public boolean AppinfoCheckData(byte[] buffer) {
        if (buffer == null || buffer.length < 4 || getInt(buffer, 0) != buffer.length) {
            return false;
        }
        int pos = 4;
        while (pos < buffer.length) {
            for (int field = 0; field < 3; field++) {
                if (pos + 4 > buffer.length) {
                    return false;
                }
                int len = getInt(buffer, pos);
                if (len < 0 || len > buffer.length - pos - 4) {
                    return false;
                }
                pos += 4 + len;
            }
        }
        return true;
    }

    /** Call only on a buffer that passed AppinfoCheckData. */
    public void parsebuffer(byte[] buffer) {
        appList.clear();
        int pos = 4;
        while (pos < buffer.length) {
            byte[][] fields = new byte[3][];
            for (int field = 0; field < 3; field++) {
                int len = getInt(buffer, pos);
                fields[field] = new byte[len];
                System.arraycopy(buffer, pos + 4, fields[field], 0, len);
                pos += 4 + len;
            }
            Appinfo info = new Appinfo();
            info.packageName = new String(fields[0], StandardCharsets.UTF_8);
            info.appName = new String(fields[1], StandardCharsets.UTF_8);
            info.appIcon = fields[2];
            appList.add(info);
        }
    }

    public byte[] readAppsInfoFromFile() {
        return readFile(new File(cacheDir(), "AppsInfoData"));
    }

    public byte[] readAppsInfoIpFromFile() {
        return readFile(new File(cacheDir(), "AppsInfoIp"));
    }

    public void writeAppsInfoToFile(byte[] data) {
        writeFile(new File(cacheDir(), "AppsInfoData"), data);
    }

    public void writeAppsInfoIpToFile(byte[] data) {
        writeFile(new File(cacheDir(), "AppsInfoIp"), data);
    }

    private static File cacheDir() {
        return new File(Environment.getExternalStorageDirectory(), ".esharecache");
    }

    /** Null when the file is missing or unreadable. */
    private byte[] readFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A cache that cannot be written is only logged; the list is asked for again next time. */
    private void writeFile(File file, byte[] data) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
