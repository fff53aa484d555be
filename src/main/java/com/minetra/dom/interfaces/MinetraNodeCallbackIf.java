package com.minetra.dom.interfaces;

public interface MinetraNodeCallbackIf
{
	/**
	 * Options handed to apply. Its only operation requests compression.
	 */
	interface Options
	{
		void setCompressed();
	}

	/**
	 * Called for a node; the callback may request compression of the node's data through the options.
	 */
	public void apply(short type, MinetraNodeIf node, Options options);

}
