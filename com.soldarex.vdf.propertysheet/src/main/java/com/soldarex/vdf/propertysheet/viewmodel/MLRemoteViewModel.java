package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;
import com.soldarex.uidesigner.rcp.common.utils.ResourceUtils;

import java.io.IOException;

/**
 * Base class for view models whose definition files live in this bundle.
 */
public class MLRemoteViewModel extends IViewModelProvider.ViewModelProvider {

	/**
	 * Loads the view model from a resource inside this bundle.
	 */
	public MLRemoteViewModel(String typeId, String filePath) throws IOException {
		// The bundle symbolic name is fixed here, so every subclass path resolves inside this
		// bundle.
		super(typeId, ResourceUtils.getBundleURL("com.soldarex.vdf.propertysheet", filePath));
	}

}
