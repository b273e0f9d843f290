/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.component.IModelExtender, written from its
 * implementor in com.soldarex.vdf.propertysheet: after a model file is loaded, registers more types into it.
 */
package com.soldarex.uidesigner.rcp.component;

import com.soldarex.uidesigner.rcp.component.model.IModelInfo;

import java.net.URL;

import org.eclipse.core.runtime.CoreException;

public interface IModelExtender {

	boolean isApplicable(URL modelFile);

	void extend(IModelInfo modelInfo) throws CoreException;
}
