/*
 * Supplies CompactFloatLabelSliderRenderer, the label-slider variant rather than the plain slider
 * given to the other input-controller floats, for the gesture angle property only. isApplicable
 * maps isUnboundedFloatProperty's answer to 100 or Double.NaN.
 */
package com.soldarex.vdf.propertysheet.model.renderer;

import com.soldarex.uidesigner.properties.FXPropertyRendererFactory;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.impl.renderers.CompactFloatLabelSliderRenderer;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.vdf.propertysheet.model.PropertiesModel;

import java.util.List;

import org.osgi.service.component.annotations.Component;

@Component
public class InputControllerUnboundedFloatRendererFactory implements FXPropertyRendererFactory {

    @Override
    public Class<? extends FXRenderer> getRendererClass() {
        return CompactFloatLabelSliderRenderer.class;
    }

    @Override
    public double isApplicable(List<IModelNode> modelNodes, IPropertyValue propertyValue) {
        if (isUnboundedFloatProperty(propertyValue)) {
            return 100;
        }
        return Double.NaN;
    }

    /**
     * Only PropertiesModel.isInputControllerGestureAngle is consulted. A null value gives false
     * before that call is made.
     */
    private static boolean isUnboundedFloatProperty(IPropertyValue propertyValue) {
        if (propertyValue != null && PropertiesModel.isInputControllerGestureAngle(propertyValue.getNodeTypeProperty())
            ) {
            return true;
        }
        return false;
    }
}
