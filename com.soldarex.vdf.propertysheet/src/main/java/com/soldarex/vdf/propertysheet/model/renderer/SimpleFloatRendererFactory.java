/*
 * Offers the shared SimpleFloatRenderer with a score of 10 for any float property, whatever the
 * depth of its id path. It returns NaN for a null property and for every other type. The selected
 * nodes argument is not used.
 */
package com.soldarex.vdf.propertysheet.model.renderer;

import com.soldarex.uidesigner.properties.FXPropertyRendererFactory;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.impl.renderers.SimpleFloatRenderer;
import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.component.types.IType;
import com.soldarex.uidesigner.rcp.component.types.impl.BuiltInType;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import org.osgi.service.component.annotations.Component;

@Component
public class SimpleFloatRendererFactory implements FXPropertyRendererFactory {
    @Override
    public Class<? extends FXRenderer> getRendererClass() {
        return SimpleFloatRenderer.class;
    }

    @Override
    public double isApplicable(List<IModelNode> selectedNodes, IPropertyValue property) {
        // Returns early for null because the node-type property is read from this argument.
        if ( property == null ) {
            return Double.NaN;
        }
        INodeTypeProperty nodeTypeProperty = property.getNodeTypeProperty();
        IType type = nodeTypeProperty.getType();
        // add renderer only for float properties
        return  type == BuiltInType.FLOAT ? 10.0 : Double.NaN;
    }
}
