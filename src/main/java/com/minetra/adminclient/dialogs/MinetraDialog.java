package com.minetra.adminclient.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A modal dialog of the admin client with a panel of fields and an OK and a Cancel button.
 * Subclasses build the fields in buildFieldsPanel, check them in fieldsAreValid and do their work
 * in performAction. OK closes the dialog only when the fields are valid and the action succeeded;
 * Cancel closes it without the action.
 */
public abstract class MinetraDialog {
	private final String title;

	/**
	 * The window, while execute shows it.
	 */
	private JDialog dialog;

	/**
	 * Set when the action has run and reported success.
	 */
	private boolean performed;

	/**
	 * Creates a dialog; nothing is shown before execute is called.
	 *
	 * @param title the title of the dialog window
	 */
	public MinetraDialog(String title) {
		this.title = title;
	}

	/**
	 * Returns the title of the dialog window.
	 *
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Builds the panel that holds the fields of this dialog.
	 *
	 * @return the panel
	 */
	public abstract JPanel buildFieldsPanel();

	/**
	 * Checks the fields before the action runs; when they are not valid the user is told why and
	 * the dialog stays open. Every field is valid unless a subclass checks otherwise.
	 *
	 * @return whether the fields are valid
	 */
	public boolean fieldsAreValid() {
		return true;
	}

	/**
	 * Does the work of the dialog with the values of its fields.
	 *
	 * @return true when done, so the dialog may close; false to keep it open
	 * @throws Exception when the work fails; the failure is shown and the dialog stays open
	 */
	public abstract boolean performAction() throws Exception;

	/**
	 * Builds the fields panel for execute. Subclasses may wrap the build, for example in a
	 * transaction.
	 *
	 * @return the fields panel
	 */
	protected JPanel createFieldsPanel() {
		return buildFieldsPanel();
	}

	/**
	 * Runs performAction and shows its failure, if any.
	 *
	 * @return whether the action succeeded
	 */
	protected boolean runAction() {
		try {
			return performAction();
		} catch (Exception e) {
			MinetraMessageDialog.showException(e);
			return false;
		}
	}

	/**
	 * What the OK button does: checks the fields, runs the action and closes the dialog when
	 * the action succeeded.
	 *
	 * @return whether the action ran and succeeded
	 */
	public boolean okPressed() {
		if (!fieldsAreValid() || !runAction()) {
			return false;
		}
		performed = true;
		close();
		return true;
	}

	/**
	 * Whether the action of this dialog has run and succeeded.
	 *
	 * @return true after a successful OK
	 */
	public boolean isPerformed() {
		return performed;
	}

	/**
	 * Closes the dialog window, if it is shown.
	 */
	public void close() {
		if (dialog != null) {
			dialog.dispose();
		}
	}

	/**
	 * Shows the dialog and returns when the user has closed it, by OK or by Cancel.
	 */
	public void execute() {
		JPanel fieldsPanel = createFieldsPanel();
		fieldsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed();
			}
		});
		JButton cancelButton = new JButton("Cancel");
		ActionListener cancel = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		};
		cancelButton.addActionListener(cancel);
		dialog.getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.getRootPane().setDefaultButton(okButton);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(fieldsPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		try {
			// Modal: returns when the window is closed.
			dialog.setVisible(true);
		} finally {
			dialog = null;
		}
	}

	/**
	 * Checks that a field holds an integer. If not, the user gets the message and the field the
	 * focus.
	 *
	 * @param field the field to check
	 * @param message the message shown when the field holds no integer
	 * @return whether the field holds an integer
	 */
	public boolean checkFieldIsInteger(JTextField field, String message) {
		try {
			// The text as the dialogs' actions parse it, untrimmed.
			Integer.parseInt(field.getText());
			return true;
		} catch (NumberFormatException e) {
			MinetraMessageDialog.showErrorMessage(message);
			field.requestFocusInWindow();
			field.selectAll();
			return false;
		}
	}
}
