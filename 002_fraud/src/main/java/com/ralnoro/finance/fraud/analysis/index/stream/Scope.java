package com.ralnoro.finance.fraud.analysis.index.stream;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Query;

/**
 * A window given by a query, with the number of documents it held when the index was primed,
 * and the scopes nested in it. A scope known by name only has no query; the index holds the one
 * of that name.
 */
public class Scope implements Window {
	private final String name;
	private final Query query;
	private int size;
	private final List<Scope> children = new ArrayList<Scope>();

	public Scope(String name) {
		this(name, null);
	}

	protected Scope(String name, Query query) {
		this.name = name;
		this.query = query;
	}

	@Override
	public String getName() {
		return name;
	}

	public int getNameLength() {
		return name.length();
	}

	public int size() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * The documents of this scope.
	 */
	public Query getQuery() {
		return query;
	}

	public void addChild(Scope child) {
		children.add(child);
	}

	/**
	 * One line per scope, "name(size)", each child indented under its parent.
	 */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		append(out, "");
		return out.toString();
	}

	private void append(StringBuilder out, String indent) {
		out.append(indent).append(name).append('(').append(size).append(")\n");
		for (Scope child : children) {
			child.append(out, indent + "  ");
		}
	}
}
