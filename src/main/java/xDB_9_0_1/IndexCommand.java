/*
 * Finds the target (the current library, or the path below it), then lists its indexes or changes
 * them. When --add, --rebuild and --delete are all missing, the indexes are listed. Otherwise each
 * one given is run in the order delete, rebuild, add. A name that does not exist stops the command
 * with an exception.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Lists, adds, rebuilds or removes the indexes of a library or document (the current library when
 * no path is given). Without --add, --rebuild or --delete the indexes are listed with their
 * storage pages. A new index is built through the index adder of the library child.
 */
public class IndexCommand extends SessionCommand
{
	/** index type names accepted by --type, indexed by the index type number */
	private static final String[] TYPE_NAMES = {"nodefilter", "libraryid", "libraryname", "idattribute", "value", "elementname", "selectedelementnames", "fulltext", "metadatavalue", "metadatafulltext", "pathvalue"};

	public IndexCommand()
	{
		super("list, add, rebuild or remove indexes", true, null);
	}

	@Override
	public void addStandardOptions()
	{
		super.addStandardOptions();
		// Element and attribute names are used only by the value and fulltext types, indexpath
		// only by pathvalue, and key only by the two metadata types. Other types ignore them.
		addTypedLongOption("add", "name of an index to add", String.class);
		addTypedLongOption("type", "type of the index to add: value, fulltext, elementname, libraryname, libraryid, idattribute, pathvalue, metadatavalue, metadatafulltext", String.class);
		addTypedLongOption("element", "element name of the index, as name or {uri}name", String.class);
		addTypedLongOption("attribute", "attribute name of the index, as name or {uri}name", String.class);
		addTypedLongOption("indexpath", "path of a path value index", String.class);
		addTypedLongOption("key", "metadata key of a metadata index", String.class);
		addTypedLongOption("analyzer", "analyzer class of a full text index", String.class);
		addLongOnlyFlag("unique", "the index keys are unique");
		addTypedLongOption("rebuild", "name of an index to rebuild", String.class);
		addTypedLongOption("delete", "name of an index to remove", String.class);
		addLongOnlyFlag("info", "list the description of each index");
		addOptionalArgument("path", "library or document (default: the current library)");
	}

	@Override
	public void runInSession(CommandContext context, MinetraSessionIf session) throws Exception
	{
		MinetraLibraryIf currentLibrary = context.getCurrentLibrary(session);
		MinetraLibraryChildIf target = currentLibrary;
		String path = context.getOptionalValue("path");
		// A path that resolves to nothing ends the command before any index is touched.
		if (path != null)
		{
			target = currentLibrary.getByPath(path);
			if (target == null)
			{
				throw new MinetraException(902, path);
			}
		}

		String toAdd = context.getOptionalValue("add");
		String toRebuild = context.getOptionalValue("rebuild");
		String toDelete = context.getOptionalValue("delete");
		if (toAdd == null && toRebuild == null && toDelete == null)
		{
			listIndexes(context, target);
			return;
		}
		// Because delete runs before rebuild and add, "--delete x --add x" replaces index x.
		// "--delete x --rebuild x" fails in findIndex after x is already removed.
		if (toDelete != null)
		{
			MinetraIndexListIf indexList = target.getIndexList();
			indexList.removeIndex(findIndex(indexList, toDelete));
			context.verbose("removed index " + toDelete);
		}
		if (toRebuild != null)
		{
			findIndex(target.getIndexList(), toRebuild).rebuildIndex();
			context.verbose("rebuilt index " + toRebuild);
		}
		if (toAdd != null)
		{
			addIndex(context, target, toAdd);
			context.verbose("added index " + toAdd + " to " + target.getFullPath());
		}
	}

	/**
	 * Throws instead of returning null, so that the delete and rebuild calls never receive a
	 * missing index.
	 */
	private static MinetraIndexIf findIndex(MinetraIndexListIf indexList, String name)
	{
		MinetraIndexIf index = indexList.getIndex(name);
		if (index == null)
		{
			throw new MinetraException(100, "No index named " + name);
		}
		return index;
	}

	private void addIndex(CommandContext context, MinetraLibraryChildIf target, String name) throws ConfigurationException
	{
		// A missing --type is reported by getRequiredValue before the adder is touched.
		String type = context.getRequiredValue("type");
		int options = context.getBoolean("unique") ? MinetraIndexIf.UNIQUE_KEYS : MinetraIndexIf.NO_OPTIONS;
		String[] element = splitName(context.getOptionalValue("element"));
		String[] attribute = splitName(context.getOptionalValue("attribute"));

		// Each branch hands the options to exactly one adder method, and doAddIndexes runs once
		// after it. An unknown type throws before doAddIndexes, so nothing is added.
		MinetraIndexAdderIf adder = target.getIndexAdder();
		if ("value".equals(type))
		{
			adder.addValueIndex(name, element[0], element[1], attribute[0], attribute[1], options);
		}
		else if ("fulltext".equals(type))
		{
			adder.addFullTextIndex(name, element[0], element[1], attribute[0], attribute[1], context.getOptionalValue("analyzer"), options);
		}
		else if ("elementname".equals(type))
		{
			adder.addElementNameIndex(name, options);
		}
		else if ("libraryname".equals(type))
		{
			adder.addLibraryNameIndex(name, options);
		}
		else if ("libraryid".equals(type))
		{
			adder.addLibraryIdIndex(name, options);
		}
		else if ("idattribute".equals(type))
		{
			adder.addIdAttributeIndex(name, options);
		}
		else if ("pathvalue".equals(type))
		{
			adder.addPathValueIndex(name, context.getRequiredValue("indexpath"), options);
		}
		else if ("metadatavalue".equals(type))
		{
			adder.addMetadataValueIndex(name, context.getRequiredValue("key"), options);
		}
		else if ("metadatafulltext".equals(type))
		{
			adder.addMetadataFullTextIndex(name, context.getRequiredValue("key"), context.getOptionalValue("analyzer"), options);
		}
		else
		{
			throw new ConfigurationException("Unknown index type " + type);
		}
		adder.doAddIndexes();
	}

	/**
	 * Splits "{uri}name" into namespace URI and local name; a plain name has no URI, and no name
	 * gives two nulls.
	 */
	static String[] splitName(String name)
	{
		// Examples: "{ns}item" gives ["ns", "item"], and "item" gives [null, "item"]. "{ns" has no
		// closing brace, so it is kept whole as a local name: [null, "{ns"].
		if (name == null)
			return new String[] {null, null};
		if (name.startsWith("{"))
		{
			int end = name.indexOf('}');
			if (end != -1)
				return new String[] {name.substring(1, end), name.substring(end + 1)};
		}
		return new String[] {null, name};
	}

	static String typeName(int type)
	{
		// Out-of-range numbers are printed as digits, so 4 gives "value" and 11 gives "11".
		return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : String.valueOf(type);
	}

	private void listIndexes(CommandContext context, MinetraLibraryChildIf target)
	{
		MinetraIndexListIf indexList = target.getIndexList();
		boolean info = context.getBoolean("info");
		// The name column is at least 25 wide, grows to the longest name and is capped at 45. With
		// names of 10 and 30 characters the width is 30. A 60-character name gives 45, and %-45s
		// does not cut the name, so that row runs past the column.
		int len = 25;
		for (MinetraIndexIf index : indexList.iterator())
		{
			len = Math.max(len, index.getName().length());
		}
		len = Math.min(len, 45);
		context.log("Indexes of \"" + target.getFullPath() + "\"");
		context.log(String.format("%-" + len + "s  %-20s N PAGES", "INDEX NAME", "TYPE"));
		long totalPages = 0;
		for (MinetraIndexIf index : indexList.iterator())
		{
			long pages = index.getStoragePages();
			totalPages += pages;
			// The page count is right-aligned in six places, and every index's pages are added to
			// the total printed at the end.
			String line = String.format("%-" + len + "s  %-20s % 6d", index.getName(), typeName(index.getType()), pages);
			if (info)
			{
				// With --info, each row also gets the index's own description, with outer
				// whitespace trimmed.
				line += "  " + index.toString().trim();
			}
			context.log(line);
		}
		context.log("Total pages: " + totalPages);
	}

	@Override
	public String getCommandName()
	{
		return "index";
	}
}
