// Stand-in for Nokia's UI API class of this name, which no registry serves: a Canvas that
// takes the whole screen, written from the calls of this game.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
