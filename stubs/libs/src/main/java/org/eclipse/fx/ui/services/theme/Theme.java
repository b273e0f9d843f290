/*
 * Stand-in for e(fx)clipse's org.eclipse.fx.ui.services.theme.Theme, written from its callers in
 * 002_propertysheet.
 */
package org.eclipse.fx.ui.services.theme;

public interface Theme {

	String getId();
}
