/*
 * Supplies CompactFloatSliderRenderer for five input-controller float properties: trigger, gesture
 * speed, gesture distance, gesture finger gap and gesture radius. isApplicable hands the check to
 * isBoundedFloatProperty and turns its answer into 100 or Double.NaN. @Component makes the factory
 * an OSGi service.
 */
package com.soldarex.vdf.propertysheet.model.renderer;

import com.soldarex.uidesigner.properties.FXPropertyRendererFactory;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.impl.renderers.CompactFloatSliderRenderer;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.vdf.propertysheet.model.PropertiesModel;

import java.util.List;

import org.osgi.service.component.annotations.Component;

@Component
public class InputControllerBoundedFloatRendererFactory implements FXPropertyRendererFactory {

    @Override
    public Class<? extends FXRenderer> getRendererClass() {
        return CompactFloatSliderRenderer.class;
    }

    @Override
    public double isApplicable(List<IModelNode> modelNodes, IPropertyValue propertyValue) {
        if (isBoundedFloatProperty(propertyValue)) {
            return 100;
        }
        return Double.NaN;
    }

    /**
     * True when the value is non-null and any one of the five PropertiesModel predicates accepts
     * its node type property. The || chain stops at the first match, and a null value returns
     * false without calling any predicate.
     */
    private static boolean isBoundedFloatProperty(IPropertyValue propertyValue) {
        if (propertyValue != null && (
                   PropertiesModel.isInputControllerTrigger(propertyValue.getNodeTypeProperty())
                || PropertiesModel.isInputControllerGestureSpeed(propertyValue.getNodeTypeProperty())
                || PropertiesModel.isInputControllerGestureDistance(propertyValue.getNodeTypeProperty())
                || PropertiesModel.isInputControllerGestureFingerGap(propertyValue.getNodeTypeProperty())
                || PropertiesModel.isInputControllerGestureRadius(propertyValue.getNodeTypeProperty())
            )) {
            return true;
        }
        return false;
    }
}
