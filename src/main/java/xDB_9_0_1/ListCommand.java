/*
 * Implements a listing command with a short form and a long form. execute expands each library
 * target into its direct children and lists every other target as it is. Each entry goes to
 * printEntry, which builds one line and logs it through the context. The long form, or the verbose
 * option, puts a type marker, three permission triplets, owner, group, a readable size and the
 * modification time before the name.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import java.text.DateFormat;

public class ListCommand extends AbstractCommand
{
	private final boolean longFormat;

	public ListCommand(boolean longFormat)
	{
		super("lists database contents", false, true);
		this.longFormat = longFormat;
	}

	@Override
	public String getCommandName()
	{
		return longFormat ? "ll" : "ls";
	}

	@Override
	public void execute(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets)
	{
		// With the verbose option, even the short command prints full detail lines.
		boolean printDetails = longFormat || context.getBoolean("verbose");
		for (MinetraLibraryChildIf target : targets)
		{
			// Only one level is expanded: a library found among the children is printed as a
			// single entry, not descended into.
			if (target instanceof MinetraLibraryIf)
			{
				for (MinetraLibraryChildIf child : ((MinetraLibraryIf) target).getChildren())
				{
					printEntry(context, child, printDetails);
				}
			}
			else
			{
				printEntry(context, target, printDetails);
			}
		}
	}

	private final static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	private void printEntry(CommandContext context, MinetraLibraryChildIf child, boolean printDetails)
	{
		StringBuilder desc = new StringBuilder();
		if (printDetails)
		{
			if (child.getNodeType() == 201)
			{
				desc.append("d");
			}
			else
			{
				desc.append("-");
			}
			MinetraAuthorityIf authority = child.getAuthority();
			// Each authority code becomes a three-character triplet, in the order owner, group,
			// other.
			desc.append(getAccessString(authority.getOwnerAuthority()));
			desc.append(getAccessString(authority.getGroupAuthority()));
			desc.append(getAccessString(authority.getOtherAuthority()));
			desc.append(" ");


			MinetraUserIf owner = authority.getOwner();
			// %-13s pads on the right to 13 characters and never truncates, so a longer name
			// pushes the later columns out of line.
			desc.append(String.format("%-13s", owner != null ? owner.getName() : ""));
			desc.append(" ");

			MinetraGroupIf group = authority.getGroup();
			desc.append(String.format("%-13s", group != null ? group.getName() : ""));
			desc.append(" ");
			desc.append(storageSize(child));
			desc.append(" ");

			desc.append(dateFormat.format(child.getLastModified()));
			desc.append(" ");
		}
		desc.append(entryName(child));
		context.log(desc.toString());
	}

	private String entryName(MinetraLibraryChildIf child)
	{
		// An entry without a name is shown as 'id:' followed by its id.
		String name = child.getName();
		if (name == null)
			return "id:" + child.getId();
		else
			return name;
	}

	private String storageSize(MinetraLibraryChildIf child)
	{
		// The size is pages times the driver's page size, so it shows allocated pages rather than
		// content length.
		double bytes = child.getStoragePages() * child.getSession().getDriver().getPageSize();
		return formatSize(bytes);
	}

	/**
	 * Picks a 1024-based unit from the decimal digit count. For example, 1500 has ceil(log10) 4,
	 * which gives 1, then 3, then unit step 1; 1500/1024 is about 1.46, which prints '1.5K'. A
	 * value of 1000 has ceil(log10) exactly 3 and stays '1000B'.
	 */
	public static String formatSize(double bytes)
	{
		// log10 of zero is not a usable magnitude, so empty sizes stay in bytes
		int kilosToRemove = bytes > 0 ? (int) Math.ceil(Math.log10(bytes)) - 3 : 0;
		if (kilosToRemove > 0)
		{
			kilosToRemove = kilosToRemove < 0 ? 0 : kilosToRemove;
			// Rounds up to the next multiple of three, and a value already divisible by three
			// still gains three: 1 becomes 3 and 3 becomes 6. Dividing by three then gives the
			// unit step.
			kilosToRemove = kilosToRemove + (3 - kilosToRemove % 3);
			kilosToRemove = kilosToRemove / 3;
			if (kilosToRemove > 0)
				bytes = bytes / Math.pow(1024, kilosToRemove);
		}
		else
		{
			kilosToRemove = 0;
		}
		// Whole values and values of 10 or more are rounded into a three-wide field. Only
		// fractions below 10 keep one decimal: 500 gives '500B', 1024 gives '  1K' and 100000
		// gives ' 98K'.
		if (bytes - Math.floor(bytes) == 0.0)
			return String.format("%3d%s", Math.round(bytes), sizeUnit(kilosToRemove));
		else if (bytes >= 10)
			return String.format("%3d%s", Math.round(bytes), sizeUnit(kilosToRemove));
		else
			return String.format("%.1f%s", bytes, sizeUnit(kilosToRemove));
	}

	/**
	 * Codes 1, 2 and 3, and anything outside 0 to 7, fall to the default and print '---'.
	 */
	private String getAccessString(int ownerAuthority)
	{
		switch (ownerAuthority)
		{
		case 0:
			return "---";
		case 4:
			return "r--";
		case 6:
			return "rw-";
		case 5:
			return "r-x";
		case 7:
			return "rwx";
		default:
			return "---";
		}
	}

	/**
	 * order counts the 1024 steps that formatSize divided by; anything past 6 prints as '?'.
	 */
	private static String sizeUnit(int order)
	{
		switch (order)
		{
		case 0:
			return "B";
		case 1:
			return "K";
		case 2:
			return "M";
		case 3:
			return "G";
		case 4:
			return "T";
		case 5:
			return "P";
		case 6:
			return "E";
		default:
			return "?";
		}
	}

}
