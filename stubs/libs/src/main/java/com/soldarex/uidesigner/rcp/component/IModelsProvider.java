/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.IModelsProvider, written from its
 * implementor in com.soldarex.vdf.propertysheet: contributes model files (read by ModelInfo.load).
 */
package com.soldarex.uidesigner.rcp.component;

import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.CoreException;

public interface IModelsProvider {

	List<URL> getModelFiles() throws CoreException;

	/**
	 * A folder with auxiliary files of the models, or null.
	 */
	URL getAuxPath() throws CoreException;
}
