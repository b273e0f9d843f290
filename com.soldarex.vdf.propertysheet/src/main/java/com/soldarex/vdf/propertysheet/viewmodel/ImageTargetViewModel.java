/*
 * Provides the ImageTarget view model, whose source is viewmodel/ImageTarget.xmi inside this
 * bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

@Component
public class ImageTargetViewModel extends MLRemoteViewModel implements IViewModelProvider {

	/**
	 * Throws IOException, so a failure to resolve the file stops component creation.
	 */
	public ImageTargetViewModel() throws IOException {
		super("ImageTarget", "viewmodel/ImageTarget.xmi");
	}

}
