/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.ValidatorFactory, written from its
 * implementors in com.soldarex.vdf.propertysheet: chooses the properties its Validator checks. The Validator
 * class is instantiated through its public no-argument constructor.
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

public interface ValidatorFactory {

	/**
	 * Whether the validator checks the property (which may be null).
	 */
	boolean isApplicable(List<IModelNode> selectedNodes, IPropertyValue propertyValue);

	Class<? extends Validator> getValidatorClass();
}
