/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.FXViewRendererImpl, made by
 * com.soldarex.vdf.propertysheet's FXViewRendererCF as the FXViewRenderer. What it does on screen is not
 * written yet.
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.FXViewRenderer;

public class FXViewRendererImpl implements FXViewRenderer {
}
