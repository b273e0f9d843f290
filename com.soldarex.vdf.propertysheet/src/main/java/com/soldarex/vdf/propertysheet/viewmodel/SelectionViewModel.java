/*
 * Provides the Selection view model, whose source is viewmodel/Selection.xmi inside this bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

/**
 * Registered under IViewModelProvider, the interface the class lists directly.
 */
@Component
public class SelectionViewModel extends MLRemoteViewModel implements IViewModelProvider {

	public SelectionViewModel() throws IOException {
		super("Selection", "viewmodel/Selection.xmi");
	}

}
