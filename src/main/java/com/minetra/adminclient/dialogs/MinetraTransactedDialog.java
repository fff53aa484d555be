package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraSessionIf;

import javax.swing.JPanel;

/**
 * A dialog that works in the database: its fields are built and its action runs each in a
 * transaction of its session. The action's transaction commits when the action succeeds and
 * rolls back when it returns false or fails. When the session already has a transaction open,
 * the dialog works in that one and leaves ending it to its owner.
 */
public abstract class MinetraTransactedDialog extends MinetraDialog {
	private final MinetraSessionIf session;

	/**
	 * Creates a dialog that works with the given session.
	 *
	 * @param title the title of the dialog window
	 * @param session the session whose transactions the dialog uses
	 */
	public MinetraTransactedDialog(String title, MinetraSessionIf session) {
		super(title);
		this.session = session;
	}

	/**
	 * Returns the session this dialog works with.
	 *
	 * @return the session
	 */
	public MinetraSessionIf getSession() {
		return session;
	}

	/**
	 * Builds the fields in a transaction, which is rolled back afterwards as the build only
	 * reads.
	 */
	@Override
	protected JPanel createFieldsPanel() {
		if (session.isOpen()) {
			return buildFieldsPanel();
		}
		session.begin();
		try {
			return buildFieldsPanel();
		} finally {
			if (session.isOpen()) {
				session.rollback();
			}
		}
	}

	/**
	 * Runs the action in a transaction: committed when the action succeeds, otherwise rolled
	 * back.
	 */
	@Override
	protected boolean runAction() {
		if (session.isOpen()) {
			return super.runAction();
		}
		session.begin();
		boolean done = false;
		try {
			done = super.runAction();
			if (done) {
				session.commit();
			}
		} catch (RuntimeException e) {
			// The commit failed.
			done = false;
			MinetraMessageDialog.showException(e);
		} finally {
			if (session.isOpen()) {
				session.rollback();
			}
		}
		return done;
	}
}
