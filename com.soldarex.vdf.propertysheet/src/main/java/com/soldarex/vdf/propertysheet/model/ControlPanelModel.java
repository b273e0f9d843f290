/*
 * Declares the contract for a control panel model: the active model nodes keyed by string, a
 * default-state service built from an Eclipse context, per-property reset and default-state
 * queries, and a way to stop data updates. The label constants hold the display text for each
 * panel, such as head pose, hands or recording.
 */
package com.soldarex.vdf.propertysheet.model;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.service.DefaultStateService;

import java.util.Map;

import javafx.beans.property.BooleanProperty;

import org.eclipse.e4.core.contexts.IEclipseContext;

public interface ControlPanelModel {
    public static final String SELECTION_PANEL_LABEL = "Minimap Selection";
    public static final String HEAD_POSE_PANEL_LABEL = "Head Pose";
    public static final String EYE_TRACKING_PANEL_LABEL = "Eye Tracking";
    public static final String HANDS_PANEL_LABEL = "Hands";
    public static final String IMAGE_TRACKING_PANEL_LABEL = "Image Tracking";
    public static final String INPUT_CONTROLLER_PANEL_LABEL = "Input Controller";
    public static final String RECORDER_PANEL_LABEL = "Recording";

    public Map<String, IModelNode> getActiveModelNodes();

    public DefaultStateService createDefaultStateService(IEclipseContext eclipseContext);

    /**
     * Takes both the node and one of its property values, so an implementation can reset a single
     * property rather than the whole node.
     */
    public boolean resetToDefaultState(IModelNode modelNode, IPropertyValue propertyValue);

    public BooleanProperty getDefaultStateForProperty(IModelNode modelNode, IPropertyValue propertyValue);

    void stopDataUpdate();
}
