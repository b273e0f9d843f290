/*
 * Chooses ImageTrackingTargetsListRenderer, scoring 100, for the property that
 * PropertiesModel.isImageTrackingTargets recognises. A null value or any other property yields
 * Double.NaN. @Component registers the class with OSGi Declarative Services.
 */
package com.soldarex.vdf.propertysheet.model.renderer;

import com.soldarex.uidesigner.properties.FXPropertyRendererFactory;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.vdf.propertysheet.model.PropertiesModel;

import java.util.List;

import org.osgi.service.component.annotations.Component;

@Component
public class ImageTrackingTargetsListRendererFactory implements FXPropertyRendererFactory {

    @Override
    public double isApplicable(List<IModelNode> selection, IPropertyValue propertyValue) {
        return propertyValue != null && PropertiesModel.isImageTrackingTargets(propertyValue.getNodeTypeProperty()) ? 100 : Double.NaN;
    }

    @Override
    public Class<? extends FXRenderer> getRendererClass() {
        return ImageTrackingTargetsListRenderer.class;
    }

}
