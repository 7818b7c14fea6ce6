// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.wm;

import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Stand-in: a Swing status bar that shows icon widgets as labels. */
public class StatusBar extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Map<String, StatusBarWidget> widgets = new ConcurrentHashMap<>();
	private final Map<String, JLabel> labels = new ConcurrentHashMap<>();

	/** Constructor. */
	public StatusBar() {
		super(new FlowLayout(FlowLayout.RIGHT));
	}

	/** Adds and installs the widget. */
	public void addWidget(StatusBarWidget widget) {
		JLabel label = new JLabel();
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (widget.getPresentation().getClickConsumer() != null) {
					widget.getPresentation().getClickConsumer().consume(event);
				}
			}
		});
		widgets.put(widget.ID(), widget);
		labels.put(widget.ID(), label);
		add(label);
		widget.install(this);
		updateWidget(widget.ID());
	}

	/** Shows the widget's current presentation (on the UI thread). */
	public void updateWidget(String id) {
		StatusBarWidget widget = widgets.get(id);
		if (widget == null) {
			return;
		}
		SwingUtilities.invokeLater(() -> {
			JLabel label = labels.get(id);
			if (widget.getPresentation() instanceof StatusBarWidget.IconPresentation presentation) {
				label.setIcon(presentation.getIcon());
			}
			label.setToolTipText(widget.getPresentation().getTooltipText());
		});
	}

	/** Stand-in: where widgets are placed. */
	public static final class Anchors {

		/** Returns the anchor before the widget with the ID. */
		public static String before(String id) {
			return "before " + id;
		}
	}

	/** Stand-in: the IDs of the platform's widgets. */
	public static final class StandardWidgets {

		/** The caret position widget. */
		public static final String POSITION_PANEL = "Position";
	}
}
