/*
 * Provides the InputController view model, whose source is viewmodel/InputController.xmi inside
 * this bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

@Component
public class InputControllerViewModel extends MLRemoteViewModel implements IViewModelProvider {

	/**
	 * The public no-argument constructor lets Declarative Services create the component.
	 */
	public InputControllerViewModel() throws IOException {
		super("InputController", "viewmodel/InputController.xmi");
	}

}
