package com.zalletia.utils;

/** What the EventBus carries between screens; 1 means the connection to the TV was lost. */
public class MessageEvent {
    private final Object msg;

    public MessageEvent(Object msg) {
        this.msg = msg;
    }

    public Object getMsg() {
        return msg;
    }
}
