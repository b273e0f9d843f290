/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.renderers.CompactFloatLabelSliderRenderer,
 * named by factories and subclassed in com.soldarex.vdf.propertysheet: a float property as its value in a
 * label; dragging the label sideways changes the value (unbounded unless min and max are set).
 */
package com.soldarex.uidesigner.properties.impl.renderers;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.DragMonitorService;
import com.soldarex.uidesigner.properties.LabelService;
import com.soldarex.uidesigner.properties.ProblemsService;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.TooltipService;
import com.soldarex.uidesigner.properties.ValidationService;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class CompactFloatLabelSliderRenderer extends CompactFloatSliderRenderer {

	@Inject
	public CompactFloatLabelSliderRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue,
			BindingService bindingService, ReadOnlyService readOnlyService, LabelService labelService, TooltipService tooltipService,
			ValidationService validationService, DragMonitorService dragMonitorService, IEclipseContext context, ProblemsService problemsService) {
		super(modelNodes, propertyValue, bindingService, readOnlyService, labelService, tooltipService, validationService, dragMonitorService,
				context, problemsService);
		setMinValue(Float.NEGATIVE_INFINITY);
		setMaxValue(Float.POSITIVE_INFINITY);
	}

	/**
	 * Each pixel dragged is one step (see slide).
	 */
	@Override
	public Node doRender(FXGridCell cell, Node parent) {
		DoubleProperty value = new SimpleDoubleProperty();
		Label label = new Label();
		label.getStyleClass().add("ml-compact-float-label-slider");
		label.setCursor(Cursor.H_RESIZE);
		label.textProperty().bind(value.asString("%.3f"));
		double[] dragStart = new double[2];
		label.setOnMousePressed(event -> {
			dragStart[0] = event.getScreenX();
			dragStart[1] = value.get();
		});
		label.setOnMouseDragged(event -> value.set(slide(dragStart[1], event.getScreenX() - dragStart[0])));
		bindValue(value, label);
		return label;
	}
}
