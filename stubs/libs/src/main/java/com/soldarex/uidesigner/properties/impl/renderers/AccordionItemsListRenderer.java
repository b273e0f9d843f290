/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.renderers.AccordionItemsListRenderer,
 * written from its subclass in com.soldarex.vdf.propertysheet: the fixed list renderer for lists whose items
 * show as collapsible groups (the subclass makes the groups).
 */
package com.soldarex.uidesigner.properties.impl.renderers;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.LabelService;
import com.soldarex.uidesigner.properties.ProblemsService;
import com.soldarex.uidesigner.properties.PropertyTypeRendererRegistry;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import javafx.scene.Node;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class AccordionItemsListRenderer extends FixedListRenderer {

	@Inject
	public AccordionItemsListRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue,
			BindingService bindingService, ReadOnlyService readOnlyService, LabelService labelService,
			PropertyTypeRendererRegistry propertyRendererRegistry, IEclipseContext parentContext, @Log Logger logger, ProblemsService problemsService) {
		super(modelNodes, propertyValue, bindingService, readOnlyService, labelService, propertyRendererRegistry, parentContext, logger, problemsService);
	}

	@Override
	public Node doRender(FXGridCell cell, Node parent) {
		Node result = super.doRender(cell, parent);
		result.getStyleClass().add("ml-accordion-items-list");
		return result;
	}
}
