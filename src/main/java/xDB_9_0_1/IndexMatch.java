package xDB_9_0_1;

import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An {@code IndexMatch} represents the progress so far in matching an index on a path in the query.
 * Because both the index and the path in the query can have multiple steps on subtree matching,
 * matching an index on a path results in multiple {@code IndexMatches}, linked through their previous match.
 */
public final class IndexMatch {

	private final AbstractIndex index;
	private final IndexStatistics indexStatistics;
	private final IndexSpec root;
	private final IndexSpec spec;
	private final IndexMatch prev;
	private final boolean nameMatchesExactly;
	private final boolean matchesCompletePath;
	private final boolean slashSlashStep;
	private final int priority;
	private boolean initial;

	private IndexMatch(AbstractIndex index, IndexSpec root, IndexSpec spec, IndexMatch prev, boolean nameMatchesExactly, boolean matchesCompletePath, boolean slashSlashStep, int priority) {
		this(index, index.getStatistics(), root, spec, prev, nameMatchesExactly, matchesCompletePath, slashSlashStep, priority, true);
	}

	private IndexMatch(IndexMatch sourceIndexMatch, IndexSpec root, IndexSpec spec, IndexMatch prev, boolean nameMatchesExactly, boolean matchesCompletePath, boolean slashSlashStep, int priority) {
		this(sourceIndexMatch.getIndex(), sourceIndexMatch.getIndexStatistics(), root, spec, prev, nameMatchesExactly, matchesCompletePath, slashSlashStep, priority, false);
	}

	private IndexMatch(AbstractIndex index, IndexStatistics indexStatistics, IndexSpec root, IndexSpec spec, IndexMatch prev, boolean nameMatchesExactly, boolean matchesCompletePath, boolean slashSlashStep, int priority, boolean initial) {
		this.index = index;
		this.indexStatistics = indexStatistics;
		this.root = root;
		this.spec = spec;
		this.prev = prev;
		this.nameMatchesExactly = nameMatchesExactly;
		this.matchesCompletePath = matchesCompletePath;
		this.slashSlashStep = slashSlashStep;
		this.priority = priority;
		this.initial = initial;
	}

	/**
	 * Returns the index part of this IndexMatch.
	 */
	public AbstractIndex getIndex() {
		return index;
	}

	/**
	 * Returns the index statistics of this IndexMatch.
	 */
	public IndexStatistics getIndexStatistics() {
		return indexStatistics;
	}

	/**
	 * Returns the root of the index matched by this IndexMatch.
	 */
	public IndexSpec getRoot() {
		return root;
	}

	/**
	 * Returns the spec part of this IndexMatch.
	 */
	public IndexSpec getSpec() {
		return spec;
	}

	/**
	 * Returns the previous IndexMatch.
	 */
	public IndexMatch getPrev() {
		return prev;
	}

	/**
	 * Returns {@code true} if the name of this index match is identical to the name in the path step used for creating the index match,
	 * {@code false} if only wildcard matching has been used for this index match.
	 */
	public boolean isNameMatchesExactly() {
		return nameMatchesExactly;
	}

	/**
	 * Returns the priority of this IndexMatch.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Returns {@code true} if this index match matches a complete path.
	 */
	public boolean isMatchesCompletePath() {
		return matchesCompletePath;
	}

	private static boolean hasNamedChain(IndexSpec spec) {
		return (spec != null) && ((spec.getNextSiblingStep() != null) || hasNamedChain(spec.getFirstChildStep()));
	}

	private static boolean hasNamedSubtree(IndexSpec spec) {
		return (spec != null) && (hasNamedChain(spec) || hasNamedSubtree(spec.getFirstChildValue()) || hasNamedSubtree(spec.getNextSiblingValue()));
	}

	/**
	 * Returns {@code true} if the specified indexSpec is a simple path, {@code false} otherwise.
	 */
	private static boolean isSimplePath(IndexSpec spec) {
		if (spec == null) {
			return false;
		}
		// no child may have children of its own
		for (IndexSpec child = spec.getFirstChildValue(); child != null; child = child.getNextSiblingValue()) {
			if (child.getFirstChildValue() != null) {
				return false;
			}
		}
		// simple path can not have any named child chains or subtrees
		if (hasNamedSubtree(spec)) {
			return false;
		}
		return true;
	}

	private static IndexMatch createMatch(IndexMatch sourceIndexMatch, AbstractIndex index, IndexSpec root, IndexSpec spec, IndexMatch headMatch, boolean exact, boolean completePath, boolean slashSlashStep, int priority) {
		IndexMatch newHeadMatch;
		if (sourceIndexMatch == null) {
			newHeadMatch = new IndexMatch(index, root, spec, headMatch, exact, completePath, slashSlashStep, priority);
		}
		else {
			newHeadMatch = new IndexMatch(sourceIndexMatch, root, spec, headMatch, exact, completePath, slashSlashStep, priority);
		}
		if ((spec != null) && (spec.isSelfAxis())) {
			// alternative match that skips this spec; its name match is not exact
			newHeadMatch = createMatch(sourceIndexMatch, index, root, spec.getFirstChildStep(), newHeadMatch, false, completePath, slashSlashStep, priority);
		}
		return newHeadMatch;
	}

	/**
	 * Initialize the linked IndexMatches with the root of each matching index.
	 */
	public static IndexMatch matchIndexes(IndexList indexlist, Set<String> ignoredIndexes, RootPathStep rootNode) {
		IndexMatch headMatch = null;
		for (Iterator<PersistentIndex> indexItr = indexlist.iterator(); indexItr.hasNext();) {
			PersistentIndex indexBase = indexItr.next();
			if (indexBase instanceof AbstractIndex) {
				AbstractIndex index = (AbstractIndex) indexBase;
				if (ignoredIndexes.contains(index.getName())) {
					continue;
				}
				IndexSpec root = index.getPathIndexSpec();
				if (!isSimplePath(root)) {
					continue;
				}
				boolean completePath = !rootNode.hasPredicate();
				headMatch = createMatch(null, index, root, root, headMatch, false, completePath, false, 0);
			}
		}
		return headMatch;
	}

	private IndexMatch extendWithSlashSlash(IndexMatch headMatch) {
		if (spec != null && spec.isDescendant()) {
			headMatch = createMatch(this, index, root, spec, headMatch, nameMatchesExactly, matchesCompletePath, true, priority);
		}
		return headMatch;
	}

	private boolean canStepFrom(StepExpr pathStep) {
		// a skippable spec, an attribute or an arbitrary node is not stepped from
		return (spec != null && !spec.isSelfAxis() && !spec.isAttribute() && !spec.isMetadata());
	}

	/**
	 * Does path step matching for one IndexMatch.
	 */
	private static IndexMatch matchStep(
			IndexMatch headMatch,
			IndexMatch oldMatch,
			StepExpr pathStep,
			boolean fromParent) {
		if (!oldMatch.canStepFrom(pathStep)) {
			return headMatch;
		}
		IndexSpec pathIndexSpec = oldMatch.getSpec();
		int match = pathStep.matchSpec(pathIndexSpec);
		// do not advance if element node tests do not match.
		if (match == 0) {
			return headMatch;
		}
		boolean slashSlash;
		boolean stepOk;
		boolean goodAxis;
		if (pathStep.isFilter()) {
			slashSlash = pathIndexSpec.isDescendant();
			stepOk = fromParent || slashSlash;
			goodAxis = pathIndexSpec.isDescendant() == oldMatch.slashSlashStep;
		}
		else if (pathStep.isConjunction()) {
			slashSlash = pathIndexSpec.isDescendant();
			stepOk = slashSlash;
			goodAxis = true;
		}
		else if (pathStep.isDisjunction()) {
			slashSlash = pathIndexSpec.isDescendant();
			stepOk = pathIndexSpec == oldMatch.getRoot() && slashSlash;
			goodAxis = true;
		}
		else {
			assert (false);
			slashSlash = false;
			stepOk = false;
			goodAxis = false;
		}
		if (!stepOk) {
			return headMatch;
		}
		boolean olderMatch = (match == 2);
		// advance to the next step of the index spec
		IndexSpec childIndexSpec = pathIndexSpec.getFirstChildStep();
		boolean matchesCompletePath = fromParent && oldMatch.matchesCompletePath && goodAxis && olderMatch && !(pathStep.hasPredicate() && childIndexSpec != null);
		int newPriority = oldMatch.getPriority();
		if (pathIndexSpec.getFirstChildValue() != null) {
			newPriority += (slashSlash ? pathStep.getLevel() : pathStep.getLevel() * 2);
		}
		headMatch = createMatch(oldMatch, oldMatch.getIndex(), oldMatch.getRoot(), childIndexSpec, headMatch, olderMatch, matchesCompletePath, false, newPriority);
		return headMatch;
	}

	/**
	 * Advances all IndexMatches with one step in the path.
	 *
	 * @param headMatch the current head of the chain
	 * @param oldMatch the previous first IndexMatch
	 * @param step the next step to be matched
	 * @return the new head of the new chain of IndexMatches
	 */
	public static IndexMatch advance(IndexMatch headMatch, IndexMatch oldMatch, StepExpr step) {
		IndexMatch newMatch = headMatch;
		if (step.isDescendantOnly()) {
			for (IndexMatch activeMatch = headMatch; activeMatch != oldMatch; activeMatch = activeMatch.getPrev()) {
				newMatch = activeMatch.extendWithSlashSlash(newMatch);
			}
		}
		else {
			for (IndexMatch activeMatch = headMatch; activeMatch != oldMatch; activeMatch = activeMatch.getPrev()) {
				newMatch = matchStep(newMatch, activeMatch, step, true);
			}
			for (IndexMatch activeMatch = oldMatch; activeMatch != null; activeMatch = activeMatch.getPrev()) {
				newMatch = matchStep(newMatch, activeMatch, step, false);
			}
		}
		return newMatch;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("nameMatchesExactly: ").append(nameMatchesExactly).append("\n");
		sb.append("matchesCompletePath: ").append(matchesCompletePath).append("\n");
		sb.append("slashSlashStep: ").append(slashSlashStep).append("\n");
		sb.append("priority: ").append(priority).append("\n");
		sb.append("initial: ").append(initial).append("\n");
		if (index != null) {
			sb.append("index: ").append(index.getName()).append(" - ").append(index.toString()).append("\n");
		}
		if (root != null) {
			sb.append("root: ").append(root.toString()).append("\n");
		}
		if (spec != null) {
			sb.append("spec: ").append(spec.toString()).append("\n");
		}
		if (prev != null) {
			sb.append("prev: \n").append(prev.toString());
		}
		return sb.toString();
	}

	// similar to the toString() method but returns the index match as an XML element
	public Element toElement(Document document, String elementName) {
		Element matchElement = document.createElement((elementName == null ? "indexmatch" : elementName));
		matchElement.setAttribute("namematchesexactly", Boolean.toString(nameMatchesExactly));
		matchElement.setAttribute("matchescompletepath", Boolean.toString(matchesCompletePath));
		matchElement.setAttribute("initial", Boolean.toString(initial));
		matchElement.setAttribute("slashslashstep", Boolean.toString(slashSlashStep));
		matchElement.setAttribute("priority", Integer.toString(priority));
		matchElement.setAttribute("indexname", index.getName());
		Element indexElement = document.createElement("index");
		matchElement.appendChild(indexElement);
		indexElement.setAttribute("name", index.getName());
		Element rootElement = document.createElement("root");
		matchElement.appendChild(rootElement);
		rootElement.setTextContent(root.toString());
		if (spec != null) {
			Element specElement = document.createElement("spec");
			matchElement.appendChild(specElement);
			specElement.setTextContent(spec.toString());
		}
		Element statisticsElement = document.createElement("indexstatistics");
		indexElement.appendChild(statisticsElement);
		statisticsElement.setAttribute("numberofkeys", Long.toString(indexStatistics.getNumberOfKeys()));
		statisticsElement.setAttribute("numberofnodes", Long.toString(indexStatistics.getNumberOfNodes()));
		statisticsElement.setAttribute("indexnodesperkeyratio", Double.toString(indexStatistics.getIndexNodesPerKeyRatio()));
		return matchElement;
	}

}
