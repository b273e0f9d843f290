/*
 * Supplies ImageRadioEnumRenderer for enumeration-typed properties whose id path ends in the
 * segment "keypose". These score 20, below the 100 that the other factories here return, and a
 * null value or any other property gets Double.NaN.
 */
package com.soldarex.vdf.propertysheet.model.renderer;

import com.soldarex.uidesigner.properties.FXPropertyRendererFactory;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.custom.renderers.ImageRadioEnumRenderer;
import com.soldarex.uidesigner.rcp.component.types.IEnumerationType;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import org.osgi.service.component.annotations.Component;

@Component
public class HandKeyposeRendererFactory implements FXPropertyRendererFactory {

    @Override
    public double isApplicable(List<IModelNode> modelNodes, IPropertyValue propertyValue) {
        if (propertyValue == null) {
            return Double.NaN;
        }
        List<String> path = propertyValue.getNodeTypeProperty().getIdPath();
        // The isEmpty test is needed because indexOf returns -1 on an empty path, which would
        // equal size() - 1. indexOf also finds the first match, so [gesture, keypose] scores 20,
        // but [keypose, keypose] gives 0 != 1 and so NaN.
        return propertyValue.getNodeTypeProperty().getType() instanceof IEnumerationType && !path.isEmpty() && path.indexOf("keypose") == path.size() - 1 ? 20 : Double.NaN;
    }

    @Override
    public Class<? extends FXRenderer> getRendererClass() {
        return ImageRadioEnumRenderer.class;
    }

}
