/*
 * Provides the Hands view model, whose source is viewmodel/Hands.xmi in this bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

@Component
public class HandsViewModel extends MLRemoteViewModel implements IViewModelProvider {

	public HandsViewModel() throws IOException {
		// Type id Hands is distinct from Hand, so each has its own provider.
		super("Hands", "viewmodel/Hands.xmi");
	}

}
