package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.AdminProperties;
import com.minetra.adminclient.layouts.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog to set X-Hive related properties
 */
public final class MinetraOptionsDialog extends MinetraDialog {

    /**
     * The text field for getting the number of library children to show at once
     */
    private JTextField lcShownField;

    /**
     * Creates a new dialog
     */
    private MinetraOptionsDialog() {
        super("Admin client options");
    }

    /**
     * Shows a new dialog and executes the chosen command
     */
    public static void showOptionsDialog() {
        MinetraOptionsDialog dialog = new MinetraOptionsDialog();
        dialog.execute();
    }

    /** {@inheritDoc} */
    @Override
    public JPanel buildFieldsPanel() {
        JPanel panel = new JPanel(new FormLayout());
        JLabel lcShownLabel = new JLabel("Library children shown:");
        lcShownLabel.setToolTipText("Maximum number of children of a library to show at once in the tree");
        panel.add(lcShownLabel);
        String lcShown = AdminProperties.getProperty("com.minetra.adminclient.lcShown");
        // The 5 sets the column width only and does not limit how many digits can be typed.
        lcShownField = new JTextField(lcShown, 5);
        panel.add(lcShownField);
        return panel;
    }

    /** {@inheritDoc} */
    @Override
    public boolean fieldsAreValid() {
        return checkFieldIsInteger(lcShownField, "Library children shown must be an integer");
    }

    /** {@inheritDoc} */
    @Override
    public boolean performAction() throws Exception {
        String lcShownText = lcShownField.getText();
        // Parses the same text that fieldsAreValid checks as an integer. Text that is not an
        // integer makes parseInt throw NumberFormatException, which the throws clause lets
        // through.
        int lcShown = Integer.parseInt(lcShownText);
        // Uses the same key that buildFieldsPanel reads, so the stored value fills the field the
        // next time the dialog opens.
        AdminProperties.setProperty("com.minetra.adminclient.lcShown", lcShown);
        return true;
    }

}
