/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.renderers.CompactFloatSliderRenderer,
 * named by factories in com.soldarex.vdf.propertysheet: a float property as a slider over [min, max] (0 to 1
 * unless set) with its value beside it. A value the ValidationService refuses is not written: the
 * control goes back to the property's value and shows why.
 */
package com.soldarex.uidesigner.properties.impl.renderers;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.DragMonitorService;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.LabelService;
import com.soldarex.uidesigner.properties.ProblemsService;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.TooltipService;
import com.soldarex.uidesigner.properties.ValidationService;
import com.soldarex.uidesigner.properties.control.StatusPopupDecorator;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.properties.layout.FXGridDescription;
import com.soldarex.uidesigner.properties.layout.FXGridDescriptionFactory;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;
import java.util.function.Function;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.Status;

public class CompactFloatSliderRenderer extends FXRenderer {

	/**
	 * What a value sliding past a bound does: stop there, or go on from the other bound.
	 */
	public enum ValueSliding {
		CLAMP, WRAP
	}

	private final BindingService bindingService;
	private final ValidationService validationService;
	private double minValue = 0;
	private double maxValue = 1;
	private double deltaFactor = 1;
	private ValueSliding valueSliding = ValueSliding.CLAMP;

	@Inject
	public CompactFloatSliderRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue,
			BindingService bindingService, ReadOnlyService readOnlyService, LabelService labelService, TooltipService tooltipService,
			ValidationService validationService, DragMonitorService dragMonitorService, IEclipseContext context, ProblemsService problemsService) {
		super(modelNodes, propertyValue, readOnlyService);
		this.bindingService = bindingService;
		this.validationService = validationService;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * How much a value changes per step of a drag; 1 unless set.
	 */
	public void setDeltaFactor(double deltaFactor) {
		this.deltaFactor = deltaFactor;
	}

	public void setValueSliding(ValueSliding valueSliding) {
		this.valueSliding = valueSliding;
	}

	@Override
	public Node doRender(FXGridCell cell, Node parent) {
		Slider slider = new Slider(minValue, maxValue, minValue);
		slider.setBlockIncrement((maxValue - minValue) / 100 * deltaFactor);
		Label value = new Label();
		value.textProperty().bind(slider.valueProperty().asString("%.3f"));
		HBox result = new HBox(slider, value);
		result.getStyleClass().add("ml-compact-float-slider");
		bindValue(slider.valueProperty(), result);
		return result;
	}

	@Override
	public FXGridDescription getGridDescription() {
		return FXGridDescriptionFactory.INSTANCE.createSimpleGrid(1, 1, this);
	}

	/**
	 * Binds value to the property (written as a Double once validated), disables node while the
	 * property is read-only and decorates it.
	 */
	protected void bindValue(DoubleProperty value, Node node) {
		ObjectProperty<Status> problem = new SimpleObjectProperty<>(Status.ok());
		// Number, not Double, on the model side: a model value may be any number (a Float, say)
		Function<Number, Number> toModel = number -> {
			Object model = propertyValue.getObjectProperty().get();
			if (model instanceof Number && ((Number) model).doubleValue() == number.doubleValue()) {
				return null;
			}
			problem.set(validationService.validate(modelNodes, propertyValue, number.doubleValue()));
			if (!problem.get().isOk()) {
				value.set(model instanceof Number ? ((Number) model).doubleValue() : minValue);
				return null;
			}
			return number.doubleValue();
		};
		disposeLater(StatusPopupDecorator.apply(node, problem));
		disposeLater(bindingService.bind(modelNodes, propertyValue, value, indeterminate -> node.pseudoClassStateChanged(INDETERMINATE, indeterminate),
				toModel, Function.identity()));
		node.disableProperty().bind(readOnlyService.getReadOnlyProperty(propertyValue));
		addNodeDecoration(node);
	}

	/**
	 * The value moved by steps (times the delta factor, 0.01 a step), then kept within the bounds as
	 * the value sliding says.
	 */
	protected double slide(double value, double steps) {
		double result = value + steps * deltaFactor * 0.01;
		double range = maxValue - minValue;
		if (valueSliding == ValueSliding.WRAP && Double.isFinite(range) && range > 0) {
			return minValue + ((result - minValue) % range + range) % range;
		}
		return Math.max(minValue, Math.min(maxValue, result));
	}
}
