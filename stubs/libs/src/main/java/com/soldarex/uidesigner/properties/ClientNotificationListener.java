/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.ClientNotificationListener, written
 * from its implementor in com.soldarex.vdf.propertysheet: told of a value changed from the property sheet.
 */
package com.soldarex.uidesigner.properties;

import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

public interface ClientNotificationListener {

	void notifyChanged(List<IModelNode> modelNodes, IPropertyValue propertyValue, Object oldValue, Object newValue);
}
