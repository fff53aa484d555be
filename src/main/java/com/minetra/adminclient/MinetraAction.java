package com.minetra.adminclient;

import com.minetra.adminclient.dialogs.MinetraMessageDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action of the admin client, for menus and buttons. Subclasses do their work in
 * minetraActionPerformed, which may throw: a failure is shown to the user in an error message
 * instead of reaching the event thread.
 */
public abstract class MinetraAction extends AbstractAction {
	/**
	 * Creates an action.
	 *
	 * @param name the text shown in menus and on buttons
	 * @param mnemonic the key that picks the action in a menu
	 * @param icon the icon shown beside the text, or null for none
	 */
	public MinetraAction(String name, char mnemonic, Icon icon) {
		super(name, icon);
		putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(mnemonic)));
	}

	/**
	 * Runs minetraActionPerformed and shows its failure, if any, as an error message.
	 *
	 * @param evt the event that started the action; may be null when the action is run directly
	 */
	public void actionPerformed(ActionEvent evt) {
		try {
			minetraActionPerformed(evt);
		} catch (Exception e) {
			MinetraMessageDialog.showException(e);
		}
	}

	/**
	 * Does the work of the action.
	 *
	 * @param evt the event that started the action; may be null
	 * @throws Exception when the work fails
	 */
	public abstract void minetraActionPerformed(ActionEvent evt) throws Exception;
}
