/*
 * Starts the chat program once, from the jar's attributes, and shows its canvas. Exiting signs out
 * before the phone is told the MIDlet has ended.
 */
package com.quavovia.Roshan;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. The server settings' defaults are the jar's attributes
 * Chat-Socket-Address and Chat-Http-Address.
 */
public final class Main extends MIDlet {
    public static final int socketMode = 1;
    public static final int httpMode = 2;
    public static final int firstConnectionMode = socketMode;
    public static final int secondConnectionMode = httpMode;

    public static int connectionMode = firstConnectionMode;

    /** The MIDlet-Version attribute. */
    public static String version;

    private DeviceInfo canvas;

    protected void startApp() {
        // startApp runs again after a pause, and this guard keeps the canvas and its server
        // session from being created twice.
        if (canvas == null) {
            version = getAppProperty("MIDlet-Version");
            ServerConfig.primarySetting = getAppProperty("Chat-Socket-Address");
            ServerConfig.secondarySetting = getAppProperty("Chat-Http-Address");
            canvas = new DeviceInfo(this);
        }
        canvas.display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // ServerConfig.signOut sends nothing unless the session is signed in.
        canvas.server.signOut();
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
