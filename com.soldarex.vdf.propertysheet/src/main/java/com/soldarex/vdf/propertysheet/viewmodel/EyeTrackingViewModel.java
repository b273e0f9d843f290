/*
 * Provides the EyeTracking view model, whose source is viewmodel/EyeTracking.xmi inside this
 * bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

@Component
public class EyeTrackingViewModel extends MLRemoteViewModel implements IViewModelProvider {

	/**
	 * A thrown IOException aborts construction, so no component instance exists.
	 */
	public EyeTrackingViewModel() throws IOException {
		super("EyeTracking", "viewmodel/EyeTracking.xmi");
	}

}
