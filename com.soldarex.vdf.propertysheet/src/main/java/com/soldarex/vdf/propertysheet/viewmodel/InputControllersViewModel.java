/*
 * Provides the InputControllers view model, whose source is viewmodel/InputControllers.xmi inside
 * this bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

@Component
public class InputControllersViewModel extends MLRemoteViewModel implements IViewModelProvider {

	public InputControllersViewModel() throws IOException {
		// InputControllers and InputController are distinct type ids with separate files.
		super("InputControllers", "viewmodel/InputControllers.xmi");
	}

}
