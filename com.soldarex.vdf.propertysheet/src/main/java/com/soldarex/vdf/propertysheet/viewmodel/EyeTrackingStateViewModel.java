/*
 * Provides the view model with type id MLEyeTrackingState, whose source is
 * viewmodel/EyeTrackingState.xmi inside this bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

@Component
public class EyeTrackingStateViewModel extends MLRemoteViewModel implements IViewModelProvider {

	public EyeTrackingStateViewModel() throws IOException {
		// The type id need not match the file name.
		super("MLEyeTrackingState", "viewmodel/EyeTrackingState.xmi");
	}

}
