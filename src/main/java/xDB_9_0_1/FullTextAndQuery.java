/*
 * Holds the child queries of an AND full-text query in a mutable list, which getChildren returns
 * directly, so callers share it with addChild; getType always reports AND.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FullTextAndQuery implements MinetraFullTextQueryIf.And, Serializable {
	private final List<MinetraFullTextQueryIf.Query> children = new ArrayList<MinetraFullTextQueryIf.Query>();

	@Override
	public List<MinetraFullTextQueryIf.Query> getChildren() {
		return children;
	}

	@Override
	public MinetraFullTextQueryIf.QueryType getType() {
		return MinetraFullTextQueryIf.QueryType.AND;
	}

	public void addChild(MinetraFullTextQueryIf.Query query) {
		children.add(query);
	}
}
