/*
 * Offers PlaybackProgressRenderer for recording playback progress properties, and @Component
 * registers it as an OSGi service so that, for each property, the property sheet can ask how well
 * it applies.
 */
package com.soldarex.vdf.propertysheet.renderers;

import com.soldarex.uidesigner.properties.FXPropertyRendererFactory;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.vdf.propertysheet.model.PropertiesModel;

import java.util.List;

import org.osgi.service.component.annotations.Component;

@Component
public class PlaybackProgressRendererFactory implements FXPropertyRendererFactory {

	@Override
	public double isApplicable(List<IModelNode> modelNodes, IPropertyValue value) {
		// Null values and non-matching types fall through to NaN; only playback-progress types
		// score 100.
		if(value != null){
			if(PropertiesModel.isRecordingPlaybackProgress(value.getNodeTypeProperty())) {
				return 100;
			}
		}
		return Double.NaN;
	}

	@Override
	public Class<? extends FXRenderer> getRendererClass() {
		return PlaybackProgressRenderer.class;
	}

}
