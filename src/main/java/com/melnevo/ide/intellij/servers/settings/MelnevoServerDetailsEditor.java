/*
 * Editable form for one server entry, with fields for name, URL, username and access key plus
 * buttons to check the connection and to open the server's access-key page. The constructor builds
 * the layout, fills the fields from the given details, wires listeners and validates once. Each
 * key release re-runs validate; once every check passes, the details go to the parent settings
 * page under the previously pushed name, which is then replaced by the new one so renames keep
 * finding their entry. The connection button asks the page for the server state, and
 * displayServerStateNotification shows a state in the same label that carries validation errors.
 */
package com.melnevo.ide.intellij.servers.settings;

import com.intellij.icons.AllIcons;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPasswordField;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.tasks.OpenIDEAccessKeyPageTask;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.NotNull;

/** Summary (= one entry) editor for a Melnevo server. */
public class MelnevoServerDetailsEditor {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoServerDetailsEditor.class);

	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;
	private final INotificationService notificationService;
	private final MelnevoSettingsPage parentSettingsPage;
	/**
	 * Details last pushed to the parent page; its symbolic name is the key used to update that
	 * entry and the one name exempt from the in-use check.
	 */
	private NamedServerDetails oldServerDetails;

	private JPanel component;
	private JBTextField nameTextField;
	private JBTextField urlTextField;
	private JBTextField usernameTextField;
	private JBPasswordField accessKeyPasswordField;
	/**
	 * Enabled whenever no field is empty, refreshed on every showError call, even while other
	 * checks still fail.
	 */
	private JButton validationButton;
	/**
	 * Shared by validation errors and server-state messages; whichever was set last is shown.
	 */
	private JBLabel validationLabel;
	private JButton accessKeyButton;

	/** Constructor. */
	MelnevoServerDetailsEditor(IServiceRegistry serviceRegistry, MelnevoSettingsPage settingsPage,
								 @NotNull NamedServerDetails serverDetails) {
		this.parentSettingsPage = settingsPage;
		this.oldServerDetails = serverDetails;
		this.serviceRegistry = serviceRegistry;
		// Creates all components, so it must run before any field is read or a listener is added.
		$$$setupUI$$$();
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		notificationService = serviceRegistry.getService(INotificationService.class);

		nameTextField.setText(serverDetails.getSymbolicName());
		urlTextField.setText(serverDetails.getUrl());
		usernameTextField.setText(serverDetails.getUsername());
		accessKeyPasswordField.setText(serverDetails.getPassword());

		createContent();

		// Starts disabled; the URL check inside validate enables it again when the loaded URL
		// parses, so a new entry with an empty URL keeps it off.
		accessKeyButton.setEnabled(false);
		// Shows the first problem immediately, for example the malformed-URL message when the URL
		// is empty.
		validate();
	}

	/** Returns the root component of this editor. */
	public JComponent getComponent() {
		return component;
	}

	/** Returns the {@link NamedServerDetails} from the current settings. */
	NamedServerDetails getServerDetails() {
		// The access key comes out of the password field as a char array and is turned into a
		// String for the details object.
		return new NamedServerDetails(nameTextField.getText(), urlTextField.getText(), usernameTextField.getText(),
				new String(accessKeyPasswordField.getPassword()));
	}

	/** Validates the settings and displays the first error found. */
	boolean validate() {
		// All six checks run eagerly, since Stream.of evaluates its arguments first, so
		// validateUrl always updates the access key button; only the first message in this order
		// is shown. An empty URL therefore reports a malformed URL rather than a missing one,
		// because the URL check comes first and new URL("") throws.
		Optional<String> message = Stream.of(validateUrl(urlTextField.getText()),
				validateNotEmpty(nameTextField.getText(), MessageBundles.getMessage(this.getClass(), "MelnevoServerDetailsEditor.nameField.name")),
				validateServerNameNotInUse(nameTextField.getText()),
				validateNotEmpty(urlTextField.getText(), MessageBundles.getMessage(this.getClass(), "MelnevoServerDetailsEditor.urlField.name")),
				validateNotEmpty(usernameTextField.getText(), MessageBundles.getMessage(this.getClass(), "MelnevoServerDetailsEditor.usernameField.name")),
				validateAccessKeyNotEmpty()).filter(Optional::isPresent).map(Optional::get).findFirst();
		message.ifPresent(this::showError);
		// On success the label is left as it was; callers such as detailsChanged hide it
		// themselves.
		return !message.isPresent();
	}

	/** Creates UI manager hooks. */
	private void createContent() {
		// Listening on key release means the field text already includes the typed character when
		// validation runs.
		KeyListener listener = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				detailsChanged();
			}
		};

		nameTextField.addKeyListener(listener);
		urlTextField.addKeyListener(listener);
		usernameTextField.addKeyListener(listener);
		accessKeyPasswordField.addKeyListener(listener);

		validationButton.addActionListener(e -> validateServerConnection());
		accessKeyButton.addActionListener(e -> openIDEAccessKeyPageInBrowser());
	}

	/** Opens the IDE access key page of the server in the user's browser. */
	private void openIDEAccessKeyPageInBrowser() {
		try {
			// A URI syntax error is reported to the user instead of opening anything; the task
			// itself runs through the task executor.
			URI serverUrl = new URI(urlTextField.getText()).normalize();
			taskExecutor.execute(new OpenIDEAccessKeyPageTask(serviceRegistry, serverUrl));
		} catch (URISyntaxException e) {
			LOGGER.catching(e);
			notificationService.reportUserFriendlyError(
					MessageBundles.getMessage(MelnevoServerDetailsEditor.class, "MelnevoServerDetailsEditor.ideAccessKeyFailedOpening.message"));
		}
	}

	/** Callback invoked when the value of a text/password field changes. */
	private synchronized void detailsChanged() {
		// While any check fails, the error stays visible and the parent page keeps the last valid
		// details.
		if (!validate()) {
			return;
		}

		// Hides the label and refreshes the validation button.
		showError(null);

		NamedServerDetails newServerDetails = getServerDetails();
		// The update is keyed by the old name, so a rename from prod to test replaces the prod
		// entry; remembering the new details afterwards makes the next edit target test.
		parentSettingsPage.updateServerDetails(oldServerDetails.getSymbolicName(), newServerDetails);
		oldServerDetails = newServerDetails;
	}

	/** Updates the friendly state label. */
	void displayServerStateNotification(EMelnevoServerState state) {
		String message = getServerStateSummaryText(state);

		validationLabel.setVisible(true);
		validationLabel.setText(message);

		// Only reachable and invalid-license states get their own icon and color; every other
		// state is shown as an error in red with the lightning icon through showError.
		switch (state) {
			case REACHABLE:
				validationLabel.setIcon(MelnevoIcons.ServerStates.REACHABLE);
				validationLabel.setForeground(JBColor.GREEN);
				break;
			case LICENSE_INVALID:
				validationLabel.setIcon(MelnevoIcons.ServerStates.LICENSE_INVALID);
				validationLabel.setForeground(JBColor.ORANGE);
				break;
			default:
				showError(message);
				break;
		}
	}

	/** Shows an human message in the label. */
	private void showError(String errorMessage) {
		// A null message hides the label but leaves its old text and colors, which the next
		// message overwrites.
		boolean isError = errorMessage != null;
		validationLabel.setVisible(isError);
		if (isError) {
			validationLabel.setText(errorMessage);
			validationLabel.setForeground(JBColor.RED);
			validationLabel.setIcon(AllIcons.Actions.Lightning);
		}
		validationButton.setEnabled(!isAnyInputEmpty());
	}

	/** Returns true if any input field is empty. */
	private boolean isAnyInputEmpty() {
		// The access key is checked by char array length because the password field returns
		// characters, not a String.
		return StringUtils.isEmpty(nameTextField.getText()) || StringUtils.isEmpty(urlTextField.getText()) ||
				StringUtils.isEmpty(usernameTextField.getText()) || accessKeyPasswordField.getPassword().length == 0;
	}

	/** Requests the server state for the current server from the settings page. */
	private void validateServerConnection() {
		// An invalid form shows its error and sends no request.
		if (!validate()) {
			return;
		}

		String serverName = nameTextField.getText();
		// The server is identified by the current text of the name field.
		parentSettingsPage.requestServerStateForServer(serverName);
	}

	/** Human-friendly state message. */
	private static String getServerStateSummaryText(EMelnevoServerState state) {
		String message;
		// Each state not listed, such as UNREACHABLE or NOT_CONFIGURED, falls to the unreachable
		// text.
		switch (state) {
			case REACHABLE:
				message = MessageBundles.getMessage(MelnevoServerDetailsEditor.class, "MelnevoServerDetailsEditor.serverStateReachable.text");
				break;
			case NOT_AUTHENTICATED:
				message = MessageBundles.getMessage(MelnevoServerDetailsEditor.class, "MelnevoServerDetailsEditor.serverStateNotAuthenticated.text");
				break;
			case API_VERSION_MISMATCH:
				message = MessageBundles.getMessage(MelnevoServerDetailsEditor.class, "MelnevoServerDetailsEditor.serverStateApiMismatch.text");
				break;
			case LICENSE_INVALID:
				message = MessageBundles.getMessage(MelnevoServerDetailsEditor.class, "MelnevoServerDetailsEditor.serverStateLicenseInvalid.text");
				break;
			default:
				message = MessageBundles.getMessage(MelnevoServerDetailsEditor.class, "MelnevoServerDetailsEditor.serverStateUnreachable.text");
		}
		return message;
	}

	/** Message to display if the field is empty. */
	private Optional<String> validateNotEmpty(String fieldContent, String fieldName) {
		if (StringUtils.isEmpty(fieldContent)) {
			// The pattern message receives the field's display name, for example the localized
			// name of the URL field.
			return Optional.of(MessageBundles.getMessage(this.getClass(), "MelnevoServerDetailsEditor.requiredKeyEmpty.pattern", fieldName));
		}

		return Optional.empty();
	}

	/** Message to display if the server name is already in use. */
	private Optional<String> validateServerNameNotInUse(String serverName) {
		// Keeping the entry's own name is never a conflict: an entry loaded as prod passes with
		// prod even though the page holds prod, while renaming it to a name another entry uses
		// fails.
		if (!oldServerDetails.getSymbolicName().equals(serverName) && parentSettingsPage.isServerNameInUse(serverName)) {
			return Optional.of(MessageBundles.getMessage(this.getClass(), "MelnevoServerDetailsEditor.nameInUseError.message"));
		}

		return Optional.empty();
	}

	/**
	 * Returns an error message if the URL is malformed and enables the access key
	 * button only for well-formed URLs.
	 */
	private Optional<String> validateUrl(String url) {
		try {
			// constructing a URL checks its format
			new URL(url);
			// Side effect: the access key button is enabled exactly when the URL parses, so every
			// validate call leaves the button in step with the URL field.
			accessKeyButton.setEnabled(true);
			return Optional.empty();
		} catch (MalformedURLException e) {
			accessKeyButton.setEnabled(false);
			return Optional.of(MessageBundles.getMessage(this.getClass(), "MelnevoServerDetailsEditor.malformedURLError.message"));
		}
	}

	/**
	 * Returns the shared required-field message, filled with the access key field's name, when the
	 * password field holds no characters.
	 */
	private Optional<String> validateAccessKeyNotEmpty() {
		if (accessKeyPasswordField.getPassword().length == 0) {
			return Optional.of(MessageBundles.getMessage(this.getClass(), "MelnevoServerDetailsEditor.requiredKeyEmpty.pattern",
					MessageBundles.getMessage(this.getClass(), "MelnevoServerDetailsEditor.ideAccessKeyField.name")));
		}
		return Optional.empty();
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!!! DO NOT
	 * edit this method! DO NOT move, rename, or change
	 * field types/accessibility for any of the fields inside this method as
	 * such changes may break GUI builder.
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		// A 5-row, 4-column grid: labels in column 0, text fields spanning columns 1 to 3, the
		// access key field spanning 1 to 2 beside its button in column 3, and row 4 holding a
		// spacer, the validation label and the validation button.
		component = new JPanel();
		component.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
		final JLabel label1 = new JBLabel();
		label1.setHorizontalAlignment(11);
		// Label texts come from the settings bundle and pass through the mnemonic parser below, so
		// an ampersand in a bundle string marks the mnemonic.
		this.$$$loadLabelText$$$(label1,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle").getString("MelnevoServerDetailsForm.nameLabel.text"));
		component.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JLabel label2 = new JBLabel();
		label2.setHorizontalAlignment(11);
		this.$$$loadLabelText$$$(label2,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle").getString("MelnevoServerDetailsForm.urlLabel.text"));
		component.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JLabel label3 = new JBLabel();
		label3.setHorizontalAlignment(11);
		this.$$$loadLabelText$$$(label3,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle").getString("MelnevoServerDetailsForm.usernameLabel.text"));
		component.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_EAST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		usernameTextField = new JBTextField();
		component.add(usernameTextField,
				new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
						GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
						GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		urlTextField = new JBTextField();
		component.add(urlTextField,
				new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
						GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
						GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		nameTextField = new JBTextField();
		component.add(nameTextField,
				new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
						GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
						GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		accessKeyPasswordField = new JBPasswordField();
		accessKeyPasswordField.setEnabled(true);
		accessKeyPasswordField.setText("");
		component.add(accessKeyPasswordField,
				new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
						GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
						GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		final JLabel label4 = new JBLabel();
		label4.setHorizontalAlignment(11);
		this.$$$loadLabelText$$$(label4, ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle")
				.getString("MelnevoServerDetailsForm.ideAccessKeyLabel.text"));
		component.add(label4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_EAST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		validationLabel = new JBLabel();
		validationLabel.setForeground(new Color(-65536));
		validationLabel.setIcon(new ImageIcon(getClass().getResource("/actions/lightning.png")));
		this.$$$loadLabelText$$$(validationLabel,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle").getString("MelnevoServerDetailsForm.errorLabel.text"));
		// Hidden until an error or server state is shown.
		validationLabel.setVisible(false);
		component.add(validationLabel,
				new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
						GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null,
						null));
		final Spacer spacer1 = new Spacer();
		component.add(spacer1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		validationButton = new JButton();
		this.$$$loadButtonText$$$(validationButton,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle")
						.getString("MelnevoServerDetailsForm.validateConnectionButton.text"));
		component.add(validationButton,
				new GridConstraints(4, 2, 1, 2, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE,
						GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
						GridConstraints.SIZEPOLICY_FIXED, new Dimension(80, -1), null, null));
		accessKeyButton = new JButton();
		this.$$$loadButtonText$$$(accessKeyButton, ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle")
				.getString("MelnevoServerDetailsForm.ideAccessKeyButton.text"));
		component.add(accessKeyButton,
				new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
						GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
						GridConstraints.SIZEPOLICY_FIXED, null, null, null));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Returns the same panel as getComponent.
		return component;
	}

	/**
	 * @noinspection ALL
	 */
	private void $$$loadLabelText$$$(JLabel component, String text) {
		// Strips ampersand markers: the first ampersand followed by another character makes that
		// character the mnemonic, a doubled ampersand becomes one literal ampersand, and a
		// trailing one is dropped. For "Save &As" the text becomes "Save As" with mnemonic A at
		// index 5; "A&&B" becomes "A&B" with no mnemonic.
		StringBuffer result = new StringBuffer();
		boolean haveMnemonic = false;
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '&') {
				// Skip the marker itself; the character after it is appended below.
				i++;
				if (i == text.length()) {
					break;
				}
				if (!haveMnemonic && text.charAt(i) != '&') {
					haveMnemonic = true;
					mnemonic = text.charAt(i);
					mnemonicIndex = result.length();
				}
			}
			result.append(text.charAt(i));
		}
		component.setText(result.toString());
		// The component's mnemonic is left untouched when the text has no marker.
		if (haveMnemonic) {
			component.setDisplayedMnemonic(mnemonic);
			component.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}

	/**
	 * @noinspection ALL
	 */
	private void $$$loadButtonText$$$(AbstractButton component, String text) {
		// Same ampersand parsing as the label variant, but the mnemonic is applied as the button's
		// keyboard mnemonic.
		StringBuffer result = new StringBuffer();
		boolean haveMnemonic = false;
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '&') {
				i++;
				if (i == text.length()) {
					break;
				}
				if (!haveMnemonic && text.charAt(i) != '&') {
					haveMnemonic = true;
					mnemonic = text.charAt(i);
					mnemonicIndex = result.length();
				}
			}
			result.append(text.charAt(i));
		}
		component.setText(result.toString());
		if (haveMnemonic) {
			component.setMnemonic(mnemonic);
			component.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}

}
