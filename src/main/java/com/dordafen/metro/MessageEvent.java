/*
 * Wraps the string sent over EventBus, such as "reloadMap" from MyApplication.loadMetro.
 */
package com.dordafen.metro;

/**
 * EventBus message between the screens: "name" or "name.argument", e.g. "setFrom.12".
 */
public class MessageEvent {
    public String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}
