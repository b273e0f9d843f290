/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.ValidationService, a service renderers
 * are given (com.soldarex.vdf.propertysheet only passes it on): runs the Validators the ValidatorFactory
 * services choose.
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import org.eclipse.fx.core.Status;

public interface ValidationService {

	/**
	 * OK when every validator of the factories applying to the property accepts the value, else
	 * the first refusal.
	 */
	Status validate(List<IModelNode> modelNodes, IPropertyValue propertyValue, Object value);
}
