/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.impl.UndoableBindingService, made by
 * com.soldarex.vdf.propertysheet's BindingServiceCF: the BindingService whose writes are undoable operations of
 * the context's operation history.
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.utils.PropertyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;

import javax.inject.Inject;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.fx.core.Subscription;

public class UndoableBindingService implements BindingService {

	private final IOperationHistory history;
	private final IUndoContext undoContext;

	@Inject
	public UndoableBindingService(IOperationHistory history, IUndoContext undoContext) {
		this.history = history;
		this.undoContext = undoContext;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T, M> Subscription bind(List<IModelNode> modelNodes, IPropertyValue value, Property<T> target, Consumer<Boolean> indeterminate,
			Function<T, M> targetToModel, Function<M, T> modelToTarget) {
		List<ObjectProperty<Object>> models = new ArrayList<>();
		String[] idPath = value.getNodeTypeProperty().getIdPath().toArray(new String[0]);
		for (IModelNode node : modelNodes) {
			IPropertyValue nodeValue = node == PropertyUtils.getNode(value) ? value : PropertyUtils.getPropertyValueByIdPath(node, idPath);
			if (nodeValue != null) {
				models.add(nodeValue.getObjectProperty());
			}
		}
		if (models.isEmpty()) {
			models.add(value.getObjectProperty());
		}
		boolean[] updating = { false };
		Runnable modelToTargetUpdate = () -> {
			Object first = models.get(0).get();
			indeterminate.accept(models.stream().anyMatch(model -> !Objects.deepEquals(model.get(), first)));
			updating[0] = true;
			try {
				target.setValue(modelToTarget.apply((M) first));
			} finally {
				updating[0] = false;
			}
		};
		ChangeListener<Object> modelListener = (o, oldValue, newValue) -> modelToTargetUpdate.run();
		ChangeListener<T> targetListener = (o, oldValue, newValue) -> {
			M modelValue = updating[0] ? null : targetToModel.apply(newValue);
			if (modelValue != null) {
				write(models, modelValue);
			}
		};
		models.forEach(model -> model.addListener(modelListener));
		modelToTargetUpdate.run();
		target.addListener(targetListener);
		return () -> {
			target.removeListener(targetListener);
			models.forEach(model -> model.removeListener(modelListener));
		};
	}

	private void write(List<ObjectProperty<Object>> models, Object newValue) {
		List<Object> oldValues = new ArrayList<>();
		models.forEach(model -> oldValues.add(model.get()));
		AbstractOperation operation = new AbstractOperation("Set " + models.get(0).getName()) {
			@Override
			public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
				models.forEach(model -> model.set(newValue));
				return Status.OK_STATUS;
			}

			@Override
			public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
				return execute(monitor, info);
			}

			@Override
			public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
				for (int i = 0; i < models.size(); i++) {
					models.get(i).set(oldValues.get(i));
				}
				return Status.OK_STATUS;
			}
		};
		operation.addContext(undoContext);
		try {
			history.execute(operation, null, null);
		} catch (ExecutionException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
