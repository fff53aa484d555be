package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.layouts.FormLayout;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog which prompts the user for a detached segment id from which a library is attached.
 */
public class MinetraAttachLibraryDialog extends MinetraTransactedDialog {

	private JComboBox segmentIdChoice;
	private String segmentId;
	/**
	 * Placeholder entry that is selected first, so fieldsAreValid can reject a dialog where no
	 * segment was chosen.
	 */
	private static final String NONE_SELECTED = "<none selected>";

	/**
	 * Constructs a new dialog to select the segment to attach a library from.
	 * @param session the session to get the list of segments from.
	 */
	public MinetraAttachLibraryDialog(MinetraSessionIf session) {
		super("Attach a library", session);
	}

	/**
	 * Build new panel containing a combobox in which the user may select a (detached)
	 * segment id for the library.
	 */
	@Override
	public JPanel buildFieldsPanel() {
		JPanel fieldsPanel = new JPanel(new FormLayout());

		// create the segmentIdChoice list and fill it with the ids of
		// all detached segments in the database
		segmentIdChoice = new JComboBox();
		// With editing off, the selected item is always one of the entries added in
		// fillInSegments.
		segmentIdChoice.setEditable(false);

		// Must run after segmentIdChoice is created above, because fillInSegments adds items to
		// it.
		fillInSegments(getSession());

		fieldsPanel.add(new JLabel("Detached segment id:"));
		fieldsPanel.add(segmentIdChoice);

		return fieldsPanel;
	}

	/**
	 * Shows a new dialog in which the user may choose a detached segment.
	 * @param session the session to get the list of segments from. 
	 * @return the chosen segment id
	 */
	public static String showCreateSegment(MinetraSessionIf session) {
		MinetraAttachLibraryDialog dialog = new MinetraAttachLibraryDialog(session);
		dialog.execute();

		// Stays null unless performAction ran, for example when the dialog was cancelled.
		return dialog.segmentId;
	}

	/**
	 * Get chosen segment id and return true.
	 * @see com.minetra.adminclient.dialogs.MinetraTransactedDialog#performAction()
	 */
	@Override
	public boolean performAction() throws Exception {
		segmentId = (String) segmentIdChoice.getSelectedItem();
		return true;
	}

	/**
	 * Checks that a segment has been selected.
	 */
	@Override
	public boolean fieldsAreValid() {
		// An empty database still has the placeholder entry, so getSelectedItem is not null here.
		if (((String) segmentIdChoice.getSelectedItem()).equals(NONE_SELECTED)) {
			MinetraMessageDialog.showErrorMessage("A segment must be provided to attach a library from.");
			return false;
		}
		return true;
	}

	/**
	 * Fetches the list of detached segments from the Database and adds them to the 
	 * chooser list so the user may choose one to attach.
	 * @param session the session to get the list of segments from
	 */
	private void fillInSegments(MinetraSessionIf session) {
		segmentIdChoice.addItem(NONE_SELECTED);

		// add the segments from the database
		Iterator<? extends MinetraSegmentIf> segments = session.getDatabase().getSegments();
		while (segments.hasNext()) {
			MinetraSegmentIf segment = segments.next();

			// Only segments at a detach point are offered. Segments in any other state are
			// skipped.
			if (segment.getState() == MinetraSegmentIf.SegmentState.DETACH_POINT) {
				segmentIdChoice.addItem(segment.getId());
			}
		}
	}

}
