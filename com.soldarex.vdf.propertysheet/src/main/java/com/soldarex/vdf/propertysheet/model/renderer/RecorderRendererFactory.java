/*
 * Supplies RecorderRenderer for boolean properties whose id path is exactly the one segment
 * "recording" or "playing". isApplicable checks for null first, then the type, then the path, and
 * returns 25 on a match or NaN otherwise. getRendererClass names the renderer class to build when
 * this factory applies.
 */
package com.soldarex.vdf.propertysheet.model.renderer;

import com.soldarex.uidesigner.properties.FXPropertyRendererFactory;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.rcp.component.types.impl.BuiltInType;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.service.component.annotations.Component;

@Component
public class RecorderRendererFactory implements FXPropertyRendererFactory {

	/**
	 * Holds whole id paths, not single names. List equality compares the elements, so
	 * ["recording"] matches but ["group", "recording"] does not.
	 */
	private final Set<List<String>> handledPaths = new HashSet<>();
	
	/**
	 * Fills the path set once. Neither the constructor nor any other member changes it afterwards.
	 */
	public RecorderRendererFactory() {
		handledPaths.add(Collections.singletonList("recording"));
		handledPaths.add(Collections.singletonList("playing"));
	}
	
	@Override
	public double isApplicable(List<IModelNode> selection, IPropertyValue property) {
		if ( property == null ) {
			return Double.NaN;
		}
		// The type is checked first, so a non-boolean property with a matching path still gets
		// NaN.
		if (property.getNodeTypeProperty().getType() != BuiltInType.BOOLEAN) {
			return Double.NaN;
		}
		
		List<String> idPath = property.getNodeTypeProperty().getIdPath();
		// Example: a boolean with path ["playing"] gives 25, and one with path ["playing",
		// "speed"] gives NaN.
		return handledPaths.contains(idPath) ? 25 : Double.NaN;
	}
	
	@Override
	public Class<? extends FXRenderer> getRendererClass() {
		return RecorderRenderer.class;
	}
}
