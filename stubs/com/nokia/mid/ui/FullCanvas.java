/*
 * Stand-in for the Nokia UI API's FullCanvas, a class of the phone itself that no registry
 * serves: a Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
