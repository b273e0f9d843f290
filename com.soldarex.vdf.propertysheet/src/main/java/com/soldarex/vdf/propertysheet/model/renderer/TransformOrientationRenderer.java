/*
 * Uses a compact float label-slider editor for orientation values. All injected services go
 * unchanged to CompactFloatLabelSliderRenderer. The constructor then sets a range of -180 to 180
 * and the WRAP sliding mode, and the node decoration step is overridden to do nothing.
 * TransformOrientationRendererFactory selects this class.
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

public class TransformOrientationRenderer extends CompactFloatLabelSliderRenderer {

	@Inject
	public TransformOrientationRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue,
			BindingService bindingService, ReadOnlyService readOnlyService, LabelService labelService,
			TooltipService tooltipService, ValidationService validationService, DragMonitorService dragMonitorService,
			IEclipseContext context, ProblemsService problemsService) {
		super(modelNodes, propertyValue, bindingService, readOnlyService, labelService, tooltipService, validationService,
				dragMonitorService, context, problemsService);
		// The bounds -180 and 180 are 360 apart, one full turn either way around zero.
		setMinValue(-180f);
		setMaxValue(180f);
		// Selects the base renderer's WRAP sliding mode. It is set after the bounds so it applies
		// to the range just given.
		setValueSliding(ValueSliding.WRAP);
	}

	/**
	 * The empty override leaves the editor node without the decoration the base renderer would
	 * add.
	 */
	@Override
	protected void addNodeDecoration(Node node) {
		// No decoration required
	}
}
