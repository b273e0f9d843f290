/*
 * Stand-in for the framework's ValidationService implementation, which the properties view engine
 * puts into the renderer contexts: runs the validators of the registered ValidatorFactory services
 * (outside OSGi, the factories added by hand).
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.ValidationService;
import com.soldarex.uidesigner.properties.ValidatorFactory;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;

import java.util.List;

import org.eclipse.fx.core.Status;

public class ValidationServiceImpl implements ValidationService {

	private final ServiceList<ValidatorFactory> factories = new ServiceList<>(ValidatorFactory.class);

	public void addFactory(ValidatorFactory factory) {
		factories.add(factory);
	}

	@Override
	public Status validate(List<IModelNode> modelNodes, IPropertyValue propertyValue, Object value) {
		for (ValidatorFactory factory : factories.get()) {
			if (factory.isApplicable(modelNodes, propertyValue)) {
				Status status;
				try {
					status = factory.getValidatorClass().getConstructor().newInstance().validate(value);
				} catch (ReflectiveOperationException e) {
					status = Status.status(Status.State.ERROR, 0, "Cannot make " + factory.getValidatorClass().getName(), e);
				}
				if (!status.isOk()) {
					return status;
				}
			}
		}
		return Status.ok();
	}

	public void dispose() {
		factories.close();
	}
}
