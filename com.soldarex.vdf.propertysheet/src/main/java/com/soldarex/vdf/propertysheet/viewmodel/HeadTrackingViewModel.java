/*
 * Provides the HeadTracking view model, whose source is viewmodel/HeadTracking.xmi inside this
 * bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

@Component
public class HeadTrackingViewModel extends MLRemoteViewModel implements IViewModelProvider {

	/**
	 * The public no-argument constructor lets Declarative Services instantiate the component.
	 */
	public HeadTrackingViewModel() throws IOException {
		super("HeadTracking", "viewmodel/HeadTracking.xmi");
	}

}
