/*
 * Defines the "backup" command, which runs in a session under the superuser name. It declares its
 * options, then in runInSession turns the flags into a bit mask and splits the skip list into an
 * array before it passes everything to userAction.backup.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;

public class BackupCommand extends SessionCommand {

	public BackupCommand() {
		super("backup a complete federation", false, SUPERUSER_NAME);
	}

	@Override
	public void addStandardOptions ()
	{
		super.addStandardOptions();
		addTypedOption('o', "file", "output file (leave empty to write stdout)", String.class);
		addTypedLongOption("skipsegments", "segments to exclude", String.class);
		addLongOnlyFlag("incremental", "incremental backup");
		addLongOnlyFlag("keeplogfiles", "keep log files");
		addLongOnlyFlag("standalone", "standalone backup");
		addLongOnlyFlag("overwrite", "overwrite output file if it exists");
	}

	@Override
	public void runInSession (CommandContext context, MinetraSessionIf session)
	{
		final String filename = context.getOptionalValue("file");
		int options = 0; 
		// backup option bits: 1 = incremental, 2 = keep log files, 4 = standalone
		if (context.getBoolean("incremental")) {
		  options |= 1;
		}
		
		if (context.getBoolean("keeplogfiles")) {
		  options |= 2; 
		}
		
		// The bits add up. For example, --incremental with --standalone gives 1 | 4 = 5.
		if (context.getBoolean("standalone")) {
		  options |= 4;
		} 
		
		// Stays null when --skipsegments is absent or empty, so backup gets null instead of an
		// empty array.
		String [] segments = null;
		String segmentSequence = context.getOptionalValue("skipsegments");
		if (segmentSequence != null && segmentSequence.length() > 0) {
			// The split is on a literal '*' because the regex escapes it. For example, "seg1*seg2"
			// gives ["seg1", "seg2"].
			segments = segmentSequence.split("\\*");
		}
		
		userAction.backup(session, filename, options, context.getBoolean("overwrite"), segments);
	}

	@Override
	public String getCommandName ()
	{
		return "backup";
	}
}
