/*
 * Provides the view model with type id MLInputControllerTouchpadGesture, whose source is
 * viewmodel/InputControllerTouchpadGesture.xmi inside this bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

@Component
public class InputControllerTouchpadGestureViewModel extends MLRemoteViewModel implements IViewModelProvider {

	public InputControllerTouchpadGestureViewModel() throws IOException {
		// Type id and file name differ; each is used exactly as given.
		super("MLInputControllerTouchpadGesture", "viewmodel/InputControllerTouchpadGesture.xmi");
	}

}
