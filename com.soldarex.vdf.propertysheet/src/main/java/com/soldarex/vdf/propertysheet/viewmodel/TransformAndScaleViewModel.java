/*
 * Provides the view model with type id transform_with_scale, whose source is
 * viewmodel/transform_with_scale.xmi inside this bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

@Component
public class TransformAndScaleViewModel extends MLRemoteViewModel implements IViewModelProvider {

	public TransformAndScaleViewModel() throws IOException {
		// The type id keeps its lowercase, underscored form exactly as given.
		super("transform_with_scale", "viewmodel/transform_with_scale.xmi");
	}

}
