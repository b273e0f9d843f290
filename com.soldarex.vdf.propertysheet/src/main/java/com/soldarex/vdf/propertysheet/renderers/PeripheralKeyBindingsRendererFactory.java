/*
 * OSGi component that offers PeripheralKeyBindingsRenderer for a selection whose first node has a
 * PeripheralActionModelNodeType. It reports the score 4 in that case and NaN otherwise.
 */
package com.soldarex.vdf.propertysheet.renderers;

import com.soldarex.uidesigner.properties.FXNodeRendererFactory;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.vdf.propertysheet.model.command.bindings.PeripheralActionModelNodeType;

import java.util.List;

import org.osgi.service.component.annotations.Component;

@Component
public class PeripheralKeyBindingsRendererFactory implements FXNodeRendererFactory
{

	@Override
	public double isApplicable( List< IModelNode > selectedNodes )
	{
		if ( selectedNodes != null && !selectedNodes.isEmpty() )
		{
			// Only the first selected node is inspected, and extra nodes are ignored. Any other
			// node type yields NaN, the same as a null or empty selection.
			return selectedNodes.get( 0 ).getNodeType() instanceof PeripheralActionModelNodeType ?4:Double.NaN;
		}
		return Double.NaN;
	}

	@Override
	public Class< ? extends FXRenderer > getRendererClass()
	{
		return PeripheralKeyBindingsRenderer.class;
	}

}
