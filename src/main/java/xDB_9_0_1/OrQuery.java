/*
 * Holds the child queries of a full-text OR query in the order they were added. getChildren
 * returns the live list itself, so any change made through it also changes this query.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrQuery implements MinetraFullTextQueryIf.Or, Serializable {

	private List<MinetraFullTextQueryIf.Query> children;

	public OrQuery() {
		this.children = new ArrayList<MinetraFullTextQueryIf.Query>();
	}

	public List<MinetraFullTextQueryIf.Query> getChildren() {
		return this.children;
	}

	public MinetraFullTextQueryIf.QueryType getType() {
		return MinetraFullTextQueryIf.QueryType.OR;
	}

	public void addQuery(MinetraFullTextQueryIf.Query query) {
		this.children.add(query);
	}
}
