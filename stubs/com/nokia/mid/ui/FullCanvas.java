/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
