/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.document.accessor.impl.ScriptingManager,
 * written from its one caller in com.soldarex.vdf.propertysheet (a context function handing out the shared
 * instance); nothing there calls a member of it.
 */
package com.soldarex.uidesigner.rcp.document.accessor.impl;

public final class ScriptingManager {

	private static final ScriptingManager INSTANCE = new ScriptingManager();

	private ScriptingManager() {
	}

	public static ScriptingManager instance() {
		return INSTANCE;
	}
}
