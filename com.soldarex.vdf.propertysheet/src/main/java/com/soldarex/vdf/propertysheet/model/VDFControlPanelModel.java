package com.soldarex.vdf.propertysheet.model;

import com.soldarex.uidesigner.rcp.component.ModelRegistry;
import com.soldarex.uidesigner.rcp.component.components.INodeType;
import com.soldarex.uidesigner.rcp.component.model.IModelInfo;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.node.ModelNodeFactory;
import com.soldarex.uidesigner.rcp.document.properties.StructObjectProperty;
import com.soldarex.uidesigner.rcp.document.service.DefaultStateService;
import com.soldarex.vdf.propertysheet.service.ControlPanelDefaultStateService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The control panel's model: a node per panel, of the vdf.model type of the panel. A property is
 * at its default while it holds its type's default value (what the node was made with); resetting
 * puts that back, member by member for a struct.
 */
@Component(service = ControlPanelModel.class)
public class VDFControlPanelModel implements ControlPanelModel {
	/**
	 * Each row is {panel label, model type name}: the label keys the node map and names the node,
	 * and the type name is looked up in modelRegistry. Row order is the map's iteration order.
	 */
	private static final String[][] PANEL_TYPES = { { SELECTION_PANEL_LABEL, "Selection" }, { HEAD_POSE_PANEL_LABEL, "HeadTracking" },
			{ EYE_TRACKING_PANEL_LABEL, "EyeTracking" }, { HANDS_PANEL_LABEL, "Hands" }, { IMAGE_TRACKING_PANEL_LABEL, "ImageTracking" },
			{ INPUT_CONTROLLER_PANEL_LABEL, "InputControllers" }, { RECORDER_PANEL_LABEL, "Recorder" } };

	@Reference
	ModelRegistry modelRegistry;

	private Map<String, IModelNode> nodes;
	private final Map<IPropertyValue, BooleanProperty> defaultStates = new LinkedHashMap<>();

	/**
	 * The panels' nodes by panel label, made on the first call.
	 */
	@Override
	public synchronized Map<String, IModelNode> getActiveModelNodes() {
		// Nodes are stored only after every panel is made, so a CoreException leaves nodes null
		// and the next call tries again.
		if (nodes == null) {
			Map<String, IModelNode> made = new LinkedHashMap<>();
			try {
				for (String[] panel : PANEL_TYPES) {
					IModelInfo model = modelRegistry.getModel(panel[1]);
					made.put(panel[0], ModelNodeFactory.instance().createNode((INodeType) model.getType(panel[1]), panel[0]));
				}
			} catch (CoreException e) {
				throw new IllegalStateException("Cannot make the control panel nodes: " + e.getMessage(), e);
			}
			nodes = Collections.unmodifiableMap(made);
		}
		return nodes;
	}

	@Override
	public DefaultStateService createDefaultStateService(IEclipseContext eclipseContext) {
		// A fresh context holding only this model, passed as the static context, so the made
		// service gets this instance as its ControlPanelModel while everything else resolves from
		// eclipseContext.
		IEclipseContext model = EclipseContextFactory.create("control panel model");
		model.set(ControlPanelModel.class, this);
		return ContextInjectionFactory.make(ControlPanelDefaultStateService.class, eclipseContext, model);
	}

	@Override
	public boolean resetToDefaultState(IModelNode modelNode, IPropertyValue propertyValue) {
		ObjectProperty<Object> value = propertyValue.getObjectProperty();
		// A struct resets each member in turn, recursing into nested structs, so only non-struct
		// values are set.
		if (value instanceof StructObjectProperty) {
			StructObjectProperty struct = (StructObjectProperty) value;
			struct.getMemberPropertyIds().forEach(id -> resetToDefaultState(modelNode, struct.getMemberProperty(id)));
		} else {
			value.set(propertyValue.getNodeTypeProperty().getDefaultValue());
		}
		return true;
	}

	/**
	 * True while the property holds its default value; the property follows the value.
	 */
	@Override
	public synchronized BooleanProperty getDefaultStateForProperty(IModelNode modelNode, IPropertyValue propertyValue) {
		// Cached per property value, so modelNode is not part of the key and each property gets
		// one listener; entries are never removed.
		return defaultStates.computeIfAbsent(propertyValue, value -> {
			ObjectProperty<Object> object = value.getObjectProperty();
			BooleanProperty state = new SimpleBooleanProperty();
			// deepEquals compares array values by content and counts two nulls as equal. Calling
			// get() here also makes the property valid again, so the invalidation listener keeps
			// firing on later changes.
			Runnable update = () -> state.set(Objects.deepEquals(object.get(), value.getNodeTypeProperty().getDefaultValue()));
			object.addListener(o -> update.run());
			// Sets the starting state, since the listener only reacts to later changes.
			update.run();
			return state;
		});
	}

	/**
	 * No data flows into the panel nodes here (only the user's edits change them), so there is
	 * nothing to stop.
	 */
	@Override
	public void stopDataUpdate() {
	}
}
