package com.zalletia.hisenseshare.tvremote.widget;

import android.view.KeyEvent;

/**
 * Keys of the remote. Each Code is named like its android.view.KeyEvent constant, which is how a
 * KeyCodeButton names it in XML (key_code), and carries that Android key code, which is what goes
 * to the TV in KEYEVENT.
 */
public final class Key {

    public enum Code {
        KEYCODE_POWER(KeyEvent.KEYCODE_POWER),
        KEYCODE_HOME(KeyEvent.KEYCODE_HOME),
        KEYCODE_BACK(KeyEvent.KEYCODE_BACK),
        KEYCODE_MENU(KeyEvent.KEYCODE_MENU),
        KEYCODE_VOLUME_UP(KeyEvent.KEYCODE_VOLUME_UP),
        KEYCODE_VOLUME_DOWN(KeyEvent.KEYCODE_VOLUME_DOWN),
        KEYCODE_VOLUME_MUTE(KeyEvent.KEYCODE_VOLUME_MUTE),
        KEYCODE_CHANNEL_UP(KeyEvent.KEYCODE_CHANNEL_UP),
        KEYCODE_CHANNEL_DOWN(KeyEvent.KEYCODE_CHANNEL_DOWN);

        private final int number;

        Code(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }
}
