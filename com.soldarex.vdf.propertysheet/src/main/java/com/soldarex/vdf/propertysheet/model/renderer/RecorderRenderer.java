/*
 * Extends the boolean toggle-button renderer. doRender styles the button by the last id-path
 * segment, adds a graphic, and drives the button's text and disabled state from a sibling boolean.
 * getStartingProperty finds that boolean on the same model node, and toBooleanExpression wraps it
 * as a binding.
 */
package com.soldarex.vdf.propertysheet.model.renderer;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.LabelService;
import com.soldarex.uidesigner.properties.ProblemsService;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.TooltipService;
import com.soldarex.uidesigner.properties.custom.renderers.BooleanToggleButtonRenderer;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.utils.PropertyUtils;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.When;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.fx.ui.controls.image.GraphicNode;

/**
 * <p>
 * Renderer for the recording/playback. It's used for properties "recording" and "playing".
 * </p>
 * <p>
 * The renderer automatically disables itself for the time when "recorderStarting"/"playbackStarting" property exist
 * and are set to true.
 * </p>
 */
public class RecorderRenderer extends BooleanToggleButtonRenderer {

    @Inject
    public RecorderRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue, BindingService bindingService,
        ReadOnlyService readOnlyService, LabelService labelService, TooltipService tooltipService, ProblemsService problemsService) {
        // BooleanToggleButtonRenderer takes the injected services in a different order than this
        // constructor.
        super(modelNodes, propertyValue, bindingService, readOnlyService, problemsService, labelService, tooltipService);
    }

    @Override
    public Node doRender(FXGridCell cell, Node parent) {
        // The starting flag is resolved before the button is built. One expression feeds the text,
        // the focus listener and the disabled binding.
        BooleanExpression isDeviceStarting = getStartingProperty();
        String property = getProperty();
        ToggleButton node = (ToggleButton) super.doRender(cell, parent);
        // recording gets the recording style class, playing gets playback, and any other name gets
        // none.
        if ("recording".equals(property)) {
            node.getStyleClass().add("recording");
        } else if ("playing".equals(property)) {
            node.getStyleClass().add("playback");
        }
        node.setGraphic(new GraphicNode());

        // The text reads Starting... while the flag is true, otherwise Stop when the button is
        // selected and Start when it is not. For example, recording switched on with
        // recorderStarting false shows Stop.
        node.textProperty().bind(new When(isDeviceStarting)
            .then("Starting...")
            .otherwise(
                new When(node.selectedProperty())
                    .then("Stop")
                    .otherwise("Start")
            ));

        // move focus away from the button while it is disabled, and back afterwards
        isDeviceStarting.addListener((observable, oldValue, newValue) -> {
            // Focus moves to the parent only if the button held it as the flag turned true. It
            // comes back only if the parent is still focused when the flag turns false.
            if (newValue) {
                if (node.isFocused()) {
                    parent.requestFocus();
                }
            } else {
                if (parent.isFocused()) {
                    node.requestFocus();
                }
            }
        });

        node.disableProperty().bind(isDeviceStarting);

        return node;
    }

    @SuppressWarnings("unchecked")
    private BooleanExpression getStartingProperty() {
        // Lookups run on the model node that owns this property, so recording pairs with
        // recorderStarting, and playing with playbackStarting, on the same node.
        IModelNode modelNode = PropertyUtils.getModelNode(propertyValue.getObjectProperty());
        String property = getProperty();
        switch (property) {
            case "recording":
                return toBooleanExpression(PropertyUtils.getPropertyValueByIdPath(modelNode, "recorderStarting"));
            case "playing":
                return toBooleanExpression(PropertyUtils.getPropertyValueByIdPath(modelNode, "playbackStarting"));
        }
        // Any other property name gets a constant false, so its button never shows Starting... and
        // is never disabled by this renderer.
        return toBooleanExpression(null);
    }

    private String getProperty() {
        List<String> idPath = propertyValue.getNodeTypeProperty().getIdPath();
        // The name is the last id-path segment, so the path must not be empty.
        return idPath.get(idPath.size() - 1);
    }

    private static BooleanExpression toBooleanExpression(IPropertyValue booleanPropertyValue) {
        if (booleanPropertyValue == null) {
            return new SimpleBooleanProperty(false);
        }
        ObjectProperty<?> booleanProperty = booleanPropertyValue.getObjectProperty();
        // The binding depends on the object property, so it recomputes whenever the flag changes,
        // casting the value to Boolean.
        return Bindings.createBooleanBinding(() -> (Boolean)booleanProperty.getValue(), booleanProperty);
    }
}
