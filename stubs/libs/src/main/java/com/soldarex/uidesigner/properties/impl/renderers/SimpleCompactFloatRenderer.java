/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.renderers.SimpleCompactFloatRenderer,
 * named by a factory in com.soldarex.vdf.propertysheet: the float text field in its compact style (struct
 * members).
 */
package com.soldarex.uidesigner.properties.impl.renderers;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import javafx.scene.Node;

import javax.inject.Inject;
import javax.inject.Named;

public class SimpleCompactFloatRenderer extends SimpleFloatRenderer {

	@Inject
	public SimpleCompactFloatRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue,
			BindingService bindingService, ReadOnlyService readOnlyService) {
		super(modelNodes, propertyValue, bindingService, readOnlyService);
	}

	@Override
	public Node doRender(FXGridCell cell, Node parent) {
		Node result = super.doRender(cell, parent);
		result.getStyleClass().add("compact");
		return result;
	}
}
