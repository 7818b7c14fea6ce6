/*
 * Builds the settings page's Swing component, finds its "Add" button by a depth-first walk of the
 * component tree and clicks it. It then reaches the page's current editor and the editor's fields
 * by reflection on their private field names. Typing is imitated by setting a field's text and
 * sending a key release to the field's listeners. apply writes into the application-scope server
 * manager, which the test reads back to check what was stored, including that an invalid entry
 * leaves the stored values as they were.
 */
package com.melnevo.ide.intellij.servers.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ui.components.JBLabel;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** Adds and edits a server on the settings page as a user of the host's settings dialog does. */
class MelnevoSettingsPageTest {

	/**
	 * A field initialiser, so each test instance gets its own page.
	 */
	private final MelnevoSettingsPage page = new MelnevoSettingsPage();
	/**
	 * The same application-scope manager that the page's apply writes to, so reading it back shows
	 * what was stored.
	 */
	private final IMelnevoServerManager serverManager = IntellijServiceRegistry.forApplicationScope()
			.getService(IMelnevoServerManager.class);

	/** A new server is filled in, applied and edited; an empty URL or user is refused and the last valid entry kept. */
	@Test
	void addsAndEditsServerAndRefusesEmptyUrlOrUser() throws Exception {
		Container component = (Container) page.createComponent();
		findButton(component, "Add").doClick(0);
		MelnevoServerDetailsEditor editor = (MelnevoServerDetailsEditor) get(page, "currentEditor");
		// Right after "Add", the editor's fields are empty and the URL message is the one shown.
		assertEquals("The URL is malformed.", ((JBLabel) get(editor, "validationLabel")).getText());

		type(editor, "nameTextField", "local");
		type(editor, "urlTextField", "http://localhost:8080");
		type(editor, "usernameTextField", "admin");
		type(editor, "accessKeyPasswordField", "key");
		assertTrue(page.isModified());
		page.apply();
		// apply stores the server under its name "local", which is the name the lookups below use.
		assertEquals("http://localhost:8080", serverManager.getServer("local").getUrl());

		type(editor, "urlTextField", "http://localhost:9090");
		page.apply();
		assertEquals("http://localhost:9090", serverManager.getServer("local").getUrl());

		// Clearing the URL is enough to show the URL message again.
		type(editor, "urlTextField", "");
		assertEquals("The URL is malformed.", ((JBLabel) get(editor, "validationLabel")).getText());
		type(editor, "urlTextField", "http://localhost:9090");
		type(editor, "usernameTextField", "");
		assertEquals("Username must not be empty.", ((JBLabel) get(editor, "validationLabel")).getText());
		// With an empty username the entry is invalid, so the page reports no modification, and
		// the manager still holds "admin" from the last apply.
		assertFalse(page.isModified());
		NamedServerDetails kept = serverManager.getServer("local");
		assertEquals("admin", kept.getUsername());
	}

	/** Types the text into the editor's field: sets it and releases a key, as the field's listeners expect. */
	private static void type(MelnevoServerDetailsEditor editor, String fieldName, String text) throws Exception {
		// The field name must match a private field of the editor exactly, or get throws
		// NoSuchFieldException.
		JTextComponent field = (JTextComponent) get(editor, fieldName);
		field.setText(text);
		// Each listener gets one synthetic release event; the text itself comes from setText, not
		// from the event.
		for (KeyListener listener : field.getKeyListeners()) {
			listener.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		}
	}

	private static Object get(Object owner, String fieldName) throws Exception {
		// getDeclaredField only looks at the object's own class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Searches depth-first and returns the first button with exactly this text, or null if there
	 * is none, in which case the caller's doClick throws NullPointerException.
	 */
	private static JButton findButton(Container container, String text) {
		for (Component child : container.getComponents()) {
			if (child instanceof JButton button && text.equals(button.getText())) {
				return button;
			}
			if (child instanceof Container nested) {
				JButton found = findButton(nested, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
