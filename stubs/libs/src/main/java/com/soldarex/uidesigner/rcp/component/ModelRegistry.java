/*
 * Stand-in for the framework's model registry, a DS component; no caller in com.soldarex.vdf.propertysheet names
 * it. It reads the model files of the IModelsProvider services (ModelInfo.load) and lets each
 * IModelExtender service that applies to a file extend its model.
 */
package com.soldarex.uidesigner.rcp.component;

import com.soldarex.uidesigner.rcp.component.model.IModelInfo;
import com.soldarex.uidesigner.rcp.component.model.ModelInfo;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.FieldOption;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(service = ModelRegistry.class)
public class ModelRegistry {

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, fieldOption = FieldOption.UPDATE)
	final List<IModelsProvider> providers = new CopyOnWriteArrayList<>();
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, fieldOption = FieldOption.UPDATE)
	final List<IModelExtender> extenders = new CopyOnWriteArrayList<>();
	private final Map<URL, ModelInfo> models = new ConcurrentHashMap<>();

	/**
	 * The model of the providers' files that declares the type (loaded and extended on first use),
	 * or null when none does.
	 */
	public IModelInfo getModel(String typeId) throws CoreException {
		for (IModelsProvider provider : providers) {
			for (URL file : provider.getModelFiles()) {
				ModelInfo model = models.get(file);
				if (model == null) {
					model = load(file);
					models.put(file, model);
				}
				if (model.findType(typeId) != null) {
					return model;
				}
			}
		}
		return null;
	}

	private ModelInfo load(URL file) throws CoreException {
		try {
			ModelInfo model = ModelInfo.load(file);
			for (IModelExtender extender : extenders) {
				if (extender.isApplicable(file)) {
					extender.extend(model);
				}
			}
			return model;
		} catch (IOException e) {
			throw new CoreException(Status.error("Cannot read the model " + file, e));
		}
	}
}
