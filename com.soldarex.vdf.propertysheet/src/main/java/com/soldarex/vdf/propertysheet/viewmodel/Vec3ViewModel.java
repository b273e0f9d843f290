/*
 * Provides the vec3 view model, whose source is viewmodel/vec3.xmi inside this bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

@Component
public class Vec3ViewModel extends MLRemoteViewModel implements IViewModelProvider {

	public Vec3ViewModel() throws IOException {
		// The lowercase type id vec3 is passed unchanged to the provider.
		super("vec3", "viewmodel/vec3.xmi");
	}

}
