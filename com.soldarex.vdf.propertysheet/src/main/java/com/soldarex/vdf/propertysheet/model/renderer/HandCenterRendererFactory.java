/*
 * Supplies CompactFloatLabelSliderRenderer for the members of a gesture's hand center, as judged
 * by PropertiesModel.isGestureHandCenterMember on the node type property. A match scores 100, and
 * a null value or any other property gets Double.NaN. @Component publishes the factory through
 * OSGi Declarative Services.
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
public class HandCenterRendererFactory implements FXPropertyRendererFactory {

    @Override
    public Class<? extends FXRenderer> getRendererClass() {
        return CompactFloatLabelSliderRenderer.class;
    }

    @Override
    public double isApplicable(List<IModelNode> modelNodes, IPropertyValue propertyValue) {
        if (propertyValue != null && PropertiesModel.isGestureHandCenterMember(propertyValue.getNodeTypeProperty())) {
            return 100;
        }
        return Double.NaN;
    }
}
