/*
 * Stand-in for e(fx)clipse's org.eclipse.fx.ui.services.theme.Stylesheet, written from its
 * implementors in com.soldarex.vdf.propertysheet: a stylesheet a theme picks up when it applies to it.
 */
package org.eclipse.fx.ui.services.theme;

import java.net.URL;

public interface Stylesheet {

	boolean appliesToTheme(Theme theme);

	URL getURL(Theme theme);
}
