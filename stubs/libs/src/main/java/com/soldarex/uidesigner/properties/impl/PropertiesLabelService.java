/*
 * Stand-in for the framework's LabelService implementation, which the properties view engine puts
 * into the renderer contexts: a property is labelled by its node type property.
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.LabelService;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;

public class PropertiesLabelService implements LabelService {

	@Override
	public StringExpression getLabelProperty(IPropertyValue propertyValue) {
		return new SimpleStringProperty(propertyValue.getNodeTypeProperty().getLabel());
	}
}
