/*
 * Provides the Hand view model, whose source is viewmodel/Hand.xmi inside this bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

/**
 * Registered under IViewModelProvider, the interface this class lists directly.
 */
@Component
public class HandViewModel extends MLRemoteViewModel implements IViewModelProvider {

	public HandViewModel() throws IOException {
		super("Hand", "viewmodel/Hand.xmi");
	}

}
