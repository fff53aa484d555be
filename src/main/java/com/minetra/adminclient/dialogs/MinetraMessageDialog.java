package com.minetra.adminclient.dialogs;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

/**
 * Shows messages of the admin client to the user. Where no screen is available the message goes
 * to the error output instead.
 */
public final class MinetraMessageDialog {
	/**
	 * Title of error messages.
	 */
	private static final String ERROR_TITLE = "Error";

	/**
	 * Only static methods are offered.
	 */
	private MinetraMessageDialog() {
	}

	/**
	 * Shows an error message and waits until the user has closed it.
	 *
	 * @param message the text of the message
	 */
	public static void showErrorMessage(String message) {
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(ERROR_TITLE + ": " + message);
			return;
		}
		JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
			message, ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows a failure as an error message: its own message, or its class name if it has none.
	 *
	 * @param e the failure
	 */
	public static void showException(Throwable e) {
		String message = e.getMessage();
		showErrorMessage((message == null)? e.getClass().getName(): message);
	}
}
