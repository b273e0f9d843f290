/*
 * Stand-in for e(fx)clipse's org.eclipse.fx.ui.services.theme.Theme, written from its callers in
 * com.soldarex.vdf.propertysheet.
 */
package org.eclipse.fx.ui.services.theme;

public interface Theme {

	String getId();
}
