// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** Stand-in: builds a modal dialog of panels with OK and Cancel. */
public class DialogBuilder {

	/** The exit code of OK. */
	public static final int OK_EXIT_CODE = 0;

	/** The exit code of Cancel. */
	public static final int CANCEL_EXIT_CODE = 1;

	/** The exit code the next {@link #show()} returns without asking, set only by a caller's {@link #answerNext}. */
	private static Integer nextAnswer;

	private final JPanel panel = new JPanel(new BorderLayout());
	private String title = "";
	private boolean withOk;
	private boolean withCancel;

	/** Sets the title. */
	public void setTitle(String title) {
		this.title = title;
	}

	/** Sets the panel at the top. */
	public DialogBuilder setNorthPanel(JComponent component) {
		panel.add(component, BorderLayout.NORTH);
		return this;
	}

	/** Sets the panel in the center. */
	public DialogBuilder setCenterPanel(JComponent component) {
		panel.add(component, BorderLayout.CENTER);
		return this;
	}

	/** Sets the component focused first. */
	public void setPreferredFocusComponent(JComponent component) {
		component.requestFocusInWindow();
	}

	/** Adds the OK button. */
	public void addOkAction() {
		withOk = true;
	}

	/** Adds the Cancel button. */
	public void addCancelAction() {
		withCancel = true;
	}

	/** Makes the next dialog shown return the given exit code without asking (no display needed). */
	public static synchronized void answerNext(int exitCode) {
		nextAnswer = exitCode;
	}

	/** Shows the dialog and returns its exit code; without a display it counts as canceled. */
	public int show() {
		synchronized (DialogBuilder.class) {
			if (nextAnswer != null) {
				int answer = nextAnswer;
				nextAnswer = null;
				return answer;
			}
		}
		if (GraphicsEnvironment.isHeadless()) {
			return CANCEL_EXIT_CODE;
		}
		int choice = JOptionPane.showConfirmDialog(null, panel, title,
				withOk && withCancel ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
		return choice == JOptionPane.OK_OPTION ? OK_EXIT_CODE : CANCEL_EXIT_CODE;
	}
}
