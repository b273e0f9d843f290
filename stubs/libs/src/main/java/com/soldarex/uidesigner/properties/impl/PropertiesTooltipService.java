/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.PropertiesTooltipService, made by
 * com.soldarex.vdf.propertysheet's TooltipServiceCF as the TooltipService. Tooltips are not written yet.
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.TooltipService;

public class PropertiesTooltipService implements TooltipService {
}
