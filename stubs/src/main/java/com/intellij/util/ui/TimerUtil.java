// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.util.ui;

import java.awt.event.ActionListener;

import javax.swing.Timer;

/** Stand-in: creates Swing timers. */
public class TimerUtil {

	/** Creates a repeating timer that calls the listener every delay milliseconds on the UI thread. */
	public static Timer createNamedTimer(String name, int delay, ActionListener listener) {
		Timer timer = new Timer(delay, listener);
		timer.setActionCommand(name);
		return timer;
	}
}
