/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.document.accessor.IModelNodeAccessor,
 * written from its callers in com.soldarex.vdf.propertysheet: reads a node's values by id path.
 */
package com.soldarex.uidesigner.rcp.document.accessor;

public interface IModelNodeAccessor {

	/**
	 * The value at the id path, or null when there is no such property.
	 */
	Object getProperty(String... idPath);
}
