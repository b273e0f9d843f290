/*
 * Edits one member of a three-component vector with the compact float label-slider editor. All
 * injected services go unchanged to CompactFloatLabelSliderRenderer. The constructor sets a delta
 * factor of 10, and the node decoration step is overridden to do nothing.
 * Vec3MemberRendererFactory selects this class.
 */
package com.soldarex.vdf.propertysheet.model.renderer;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.DragMonitorService;
import com.soldarex.uidesigner.properties.LabelService;
import com.soldarex.uidesigner.properties.ProblemsService;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.TooltipService;
import com.soldarex.uidesigner.properties.ValidationService;
import com.soldarex.uidesigner.properties.impl.renderers.CompactFloatLabelSliderRenderer;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import javafx.scene.Node;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class Vec3MemberRenderer extends CompactFloatLabelSliderRenderer {

	@Inject
	public Vec3MemberRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue,
			BindingService bindingService, ReadOnlyService readOnlyService, LabelService labelService,
			TooltipService tooltipService, ValidationService validationService, DragMonitorService dragMonitorService,
			IEclipseContext context, ProblemsService problemsService) {
		super(modelNodes, propertyValue, bindingService, readOnlyService, labelService, tooltipService, validationService,
				dragMonitorService, context, problemsService);
		// Overrides the base renderer's delta factor with 10. No minimum or maximum is set here,
		// unlike TransformOrientationRenderer.
		setDeltaFactor(10);
	}

	/**
	 * The empty override leaves the member's editor node undecorated.
	 */
	@Override
	protected void addNodeDecoration(Node node) {
		// No decoration required
	}
}
