/*
 * Provides a "Next" or "Previous" tree entry under a library node, letting the user page through
 * the library's children without loading them all. The library node is stored as this node's user
 * object, and every action delegates to it: paging uses expandChildrenShown, while jumping uses
 * setFirstChildShown. The goto dialog reads a child number, clamps it, and passes it to the same
 * setter.
 */
package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.adminclient.dialogs.MinetraDialog;
import com.minetra.adminclient.layouts.FormLayout;
import com.minetra.adminclient.resources.MinetraResourceFactory;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.Caret;

/**
 * This is the actual node-representation for the expansion-options.
 *
 */

public final class MinetraExpansionTreeNode extends MinetraExtendedTreeNode {
	/**
	 * Chosen once at construction; it fixes this node's name, its icon and which action a
	 * double-click runs.
	 */
	private final boolean next;
	private MinetraAction nextAction = new MinetraAction("Next", 'n', MinetraResourceFactory.getImageIcon("expandall.gif")) {
            public void minetraActionPerformed(ActionEvent evt) throws Exception {
                getLibraryTreeNode().expandChildrenShown(true);
            }
        };

	private MinetraAction previousAction = new MinetraAction("Previous", 'p', MinetraResourceFactory.getImageIcon("collapseall.gif")) {
            public void minetraActionPerformed(ActionEvent evt) throws Exception {
                getLibraryTreeNode().expandChildrenShown(false);
            }
        };

	private MinetraAction firstAction = new MinetraAction("First", 'f', MinetraResourceFactory.getImageIcon("first.gif")) {
            public void minetraActionPerformed(ActionEvent evt) throws Exception {
                getLibraryTreeNode().setFirstChildShown(0);
            }
        };
        
	private MinetraAction lastAction = new MinetraAction("Last", 'l', MinetraResourceFactory.getImageIcon("rerun.gif")) {
            public void minetraActionPerformed(ActionEvent evt) throws Exception {
                // Passes the largest int as the start index instead of computing the child count
                // here.
                getLibraryTreeNode().setFirstChildShown(Integer.MAX_VALUE);
            }
        };

	private MinetraAction gotoAction = new MinetraAction("Goto ...", 'g', MinetraResourceFactory.getImageIcon("edit.gif")) {
            public void minetraActionPerformed(ActionEvent evt) throws Exception {
                new GotoLibraryChildDialog().execute();
            }
        };

	public MinetraExpansionTreeNode(MinetraDatabaseTree dbtree,
		MinetraLibraryTreeNode libraryTreeNode, boolean next) {
			super(dbtree, libraryTreeNode);

			this.next = next;
			// Paging entries are UI controls, not data, so they are marked as not deletable.
			setDeletable(false);
		}

	public MinetraLibraryTreeNode getLibraryTreeNode() {
		// The cast relies on the constructor handing the library node to the superclass, which
		// then returns it as the user object.
		return (MinetraLibraryTreeNode)getUserObject();
	}

	public String getName() {
		return (next)? "Next": "Previous";
	}

	public String getIconName() { return next? "expandall.gif": "collapseall.gif"; }

    /**
     * A null event is passed because neither paging action reads its event.
     */
    public void performDoubleClick() {
        (next? nextAction: previousAction).actionPerformed(null);
    }

	public void getMenuItems(MinetraSessionIf session, JPopupMenu menu,
		int type) {
			// Only menu type 0 gets the paging items; every type still gets the superclass items,
			// which are added after these.
			switch(type) {
			case 0:
				menu.add(new JMenuItem(nextAction));
				menu.add(new JMenuItem(previousAction));
				menu.add(new JMenuItem(firstAction));
				menu.add(new JMenuItem(lastAction));
				menu.add(new JMenuItem(gotoAction));
				break;
			}

			super.getMenuItems(session, menu, type);
		}

	// MinetraDialog to set the first child shown.
	private final class GotoLibraryChildDialog extends MinetraDialog {
		private JTextField startField;

		private GotoLibraryChildDialog() {
			super("Goto library child");
		}

		public JPanel buildFieldsPanel() {
			JPanel fieldsPanel = new JPanel(new FormLayout());

			// Prefills the field with the current first-shown index so the user starts from where
			// the view is now.
			String oldValue = String.valueOf(getLibraryTreeNode().getFirstChildShown());
			// Create a field to enter the start-child.
			startField = new JTextField(oldValue, 10);

			// Select the current value so typing replaces it.
			Caret caret = startField.getCaret();
			// Moving the dot back to 0 and then dragging it to the old dot position selects the
			// text between the two points.
			int end = caret.getDot();
			caret.setDot(0);
			caret.moveDot(end);

			fieldsPanel.add(new JLabel("Goto child #:"));
			fieldsPanel.add(startField);

			return fieldsPanel;
		}

		public boolean fieldsAreValid() {
			return checkFieldIsInteger(startField, "Child # must be an integer");
		}

		public boolean performAction() throws IOException {
			String text = startField.getText();
			int start;

			try {
				// Negative input is clamped, so "-5" becomes 0; text that fails to parse, such as
				// "3000000000", which is too large for an int, makes the action return false.
				start = Math.max(Integer.parseInt(text), 0);
			} catch(NumberFormatException ex) {
				return false;
			}

			// Valid values, after clamping, are passed to the same setter that the First and Last
			// actions use.
			getLibraryTreeNode().setFirstChildShown(start);
			return true;
		}
	}
}
