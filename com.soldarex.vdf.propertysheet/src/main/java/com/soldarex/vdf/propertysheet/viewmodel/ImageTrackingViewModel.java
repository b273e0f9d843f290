/*
 * Provides the ImageTracking view model, whose source is viewmodel/ImageTracking.xmi inside this
 * bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

/**
 * Registered under IViewModelProvider because the class names that interface directly.
 */
@Component
public class ImageTrackingViewModel extends MLRemoteViewModel implements IViewModelProvider {

	public ImageTrackingViewModel() throws IOException {
		super("ImageTracking", "viewmodel/ImageTracking.xmi");
	}

}
