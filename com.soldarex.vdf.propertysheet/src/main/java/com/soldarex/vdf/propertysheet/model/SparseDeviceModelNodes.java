package com.soldarex.vdf.propertysheet.model;

import com.soldarex.uidesigner.rcp.component.ModelRegistry;
import com.soldarex.uidesigner.rcp.component.model.IModelInfo;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.node.ModelNodeFactory;
import com.soldarex.uidesigner.rcp.document.properties.ListObjectProperty;
import com.soldarex.uidesigner.rcp.document.properties.StructObjectProperty;
import com.soldarex.uidesigner.rcp.document.utils.PropertyUtils;
import com.soldarex.vdf.core.MLException;
import com.soldarex.vdf.core.VDSClient;
import com.soldarex.vdf.core.VDSManager;
import com.soldarex.vdf.core.VDSparseDeviceEventHandlerRegistration;
import com.soldarex.vdf.core.model.ASparseDevice;
import com.soldarex.vdf.core.model.DeviceProperty;
import com.soldarex.vdf.core.model.PeripheralAction;
import com.soldarex.vdf.core.model.PeripheralActionConfiguration;
import com.soldarex.vdf.core.model.PeripheralActionModel;
import com.soldarex.vdf.core.model.SparseDeviceType;
import com.soldarex.vdf.propertysheet.model.command.bindings.PeripheralActionBindingNodeProperty;
import com.soldarex.vdf.propertysheet.model.command.bindings.PeripheralActionModelNodeType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;

import ml.cfg.ConfigurationSettings.ConfigurationProperty;
import ml.cfg.ConfigurationSettings.ConfigurationSetting;
import ml.cfg.ConfigurationSettings.NamedMapFieldEntry;
import ml.sd.SparseDeviceEvents.ConfigurationChangedEvent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * The model nodes of the session's sparse devices. Each device gets a SparseDeviceNodeType whose
 * properties wrap the device's properties (from its schema) and a node of that type whose values
 * write the user's edits to the device; a configuration change the server announces is copied into
 * the values without being written back.
 */
@Component(service = SparseDeviceModelNodes.class)
public class SparseDeviceModelNodes {
	private static Logger logger = LoggerCreator.createLogger(SparseDeviceModelNodes.class);

	@Reference
	ModelRegistry modelRegistry;

	/**
	 * Nodes are keyed by device name in the order they were made. The synchronized methods guard
	 * access, and a node stays here after its device leaves the session.
	 */
	private final Map<String, IModelNode> nodes = new LinkedHashMap<>();
	private VDSparseDeviceEventHandlerRegistration<ConfigurationChangedEvent> changeHandler;

	@Activate
	void activate() {
		// The update is posted to the JavaFX application thread, because the node values are
		// JavaFX properties bound to the sheet.
		changeHandler = VDSManager.instance().getSession().addSparseDeviceEventHandler(ConfigurationChangedEvent.class,
				(device, event) -> Platform.runLater(() -> show(device, event.getSettingsList())));
	}

	@Deactivate
	void deactivate() {
		// This removes the same registration that activate stored.
		VDSManager.instance().getSession().removeSparseDeviceEventHandler(changeHandler);
	}

	/**
	 * The nodes of the session's devices, in the session's order; a device's node is made the
	 * first time it is asked for.
	 */
	public synchronized List<IModelNode> getDeviceNodes() throws CoreException {
		List<IModelNode> result = new ArrayList<>();
		for (ASparseDevice device : VDSManager.instance().getSession().getSparseDevices()) {
			// A cached node is reused, so a device's properties and schema are read only on the
			// first call. Devices no longer in the session keep their node but are not returned.
			IModelNode node = nodes.get(device.getDescriptor().getName());
			if (node == null) {
				node = createNode(device);
				nodes.put(device.getDescriptor().getName(), node);
			}
			result.add(node);
		}
		return result;
	}

	private IModelNode createNode(ASparseDevice device) throws CoreException {
		String name = device.getDescriptor().getName();
		IModelInfo model = modelRegistry.getModel("vec3");
		VDSClient client = VDSManager.instance().getVDSClient();
		Map<String, ConfigurationProperty> types = client.getSparseDevicePropertySchema(name).getTypes();
		SparseDeviceNodeType nodeType = new SparseDeviceNodeType(device, model);
		for (DeviceProperty property : client.getSparseDeviceProperties(name)) {
			try {
				// The schema may lack the property, in which case the property gets a null type.
				// The node then shows its name as label and uses its type's default.
				nodeType.getProperties().put(property.getName(), new SparseDeviceNodeProperty(property, types.get(property.getName()), model));
			} catch (CoreException e) {
				logger.debug(e.getMessage());
			}
		}
		// The node is made only after every property is put in, so its map has one value per
		// property.
		IModelNode node = ModelNodeFactory.instance().createNode(nodeType, name);
		for (IPropertyValue value : node.getPropertyMap().values()) {
			((SparseDeviceNodeProperty) value.getNodeTypeProperty()).setupValueObject(value);
		}
		return node;
	}

	/**
	 * A key-bindings node per peripheral device of the session, named after the device's label:
	 * its PeripheralActionModelNodeType has a binding property per action of the device's action
	 * model, whose value starts as the action's binding in the device's configuration. The list can
	 * be sorted (the key-bindings renderer puts the key/mouse device first).
	 */
	public List<IModelNode> getPeripheralActionNodes() throws CoreException, MLException {
		// Unlike getDeviceNodes, nothing is cached or synchronized here. Every call rereads the
		// action model and configuration and builds new nodes.
		List<IModelNode> result = new ArrayList<>();
		VDSClient client = VDSManager.instance().getVDSClient();
		for (ASparseDevice device : VDSManager.instance().getSession().getSparseDevices()) {
			if (device.getDescriptor().getType() != SparseDeviceType.Peripheral) {
				continue;
			}
			String name = device.getDescriptor().getName();
			IModelInfo model = modelRegistry.getModel("vec3");
			PeripheralActionModel actions = client.getPeripheralActionModel(name, false);
			PeripheralActionConfiguration configuration = new PeripheralActionConfiguration(name, actions);
			// The configuration is parsed before the properties are made, since each binding
			// property and its starting value take it.
			configuration.parseFrom(client.getDeviceConfigurations(name, null));
			PeripheralActionModelNodeType nodeType = new PeripheralActionModelNodeType(model, device, actions);
			for (PeripheralAction action : actions.getActions()) {
				nodeType.getProperties().put(action.getName(), new PeripheralActionBindingNodeProperty(device, model, configuration, action));
			}
			IModelNode node = ModelNodeFactory.instance().createNode(nodeType, device.getDescriptor().getLabel());
			for (IPropertyValue value : node.getPropertyMap().values()) {
				// Only binding properties are set up; any other value on the node is left as
				// created.
				if (value.getNodeTypeProperty() instanceof PeripheralActionBindingNodeProperty property) {
					property.setupValueObject(value, configuration.getBindingsForAction(property.getAction()));
				}
			}
			result.add(node);
		}
		return result;
	}

	/**
	 * Copies the settings into the device's node, if it has one, with writing to the device off.
	 */
	private synchronized void show(String device, List<ConfigurationSetting> settings) {
		IModelNode node = nodes.get(device);
		// An event for a device whose node is not made yet is dropped. The node reads the current
		// values when it is first made.
		if (node == null) {
			return;
		}
		for (ConfigurationSetting setting : settings) {
			// Settings with no value on the node are skipped, such as a property left out when its
			// type could not be mapped.
			IPropertyValue value = node.getPropertyMap().get(setting.getName());
			if (value != null) {
				SparseDeviceNodeProperty property = (SparseDeviceNodeProperty) value.getNodeTypeProperty();
				// Writes are off, so the listener updates the local property and marks the
				// configuration changed without sending the value back. finally turns writes on
				// again even if showing throws.
				property.setAllowWriteToBackend(false);
				try {
					show(value.getObjectProperty(), DeviceProperty.getVariantValue(setting.getValue()));
				} finally {
					property.setAllowWriteToBackend(true);
				}
			}
		}
	}

	/**
	 * Sets the value the way setupValueObject copies a device value: a struct (vec3) member by
	 * member, a list item by item (a named map entry's key and value), a color as doubles.
	 */
	private static void show(ObjectProperty<Object> object, Object value) {
		if (object instanceof StructObjectProperty) {
			// A struct value arrives as a List of member values.
			PropertyUtils.setStructMembers((StructObjectProperty) object, (List<?>) value);
		} else if (object instanceof ListObjectProperty) {
			ListObjectProperty list = (ListObjectProperty) object;
			List<?> items = (List<?>) value;
			// The length is set first so that getItems() has an item for every index filled below.
			list.set(items.size());
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) instanceof NamedMapFieldEntry) {
					NamedMapFieldEntry entry = (NamedMapFieldEntry) items.get(i);
					StructObjectProperty struct = (StructObjectProperty) list.getItems()[i].getObjectProperty();
					show(struct.getMemberProperty("key").getObjectProperty(), entry.getKey());
					show(struct.getMemberProperty("value").getObjectProperty(), DeviceProperty.getVariantValue(entry.getValue()));
				} else {
					show(list.getItems()[i].getObjectProperty(), items.get(i));
				}
			}
		} else {
			// A double[] holder (color or RGBA) takes the incoming list of numbers as doubles; for
			// example, [1f, 0.5f, 0f] becomes {1.0, 0.5, 0.0}.
			Object shown = object.get() instanceof double[] ? ((List<?>) value).stream().mapToDouble(v -> ((Number) v).doubleValue()).toArray() : value;
			// deepEquals compares arrays by content, so an unchanged color does not fire the
			// listeners; only a real change does.
			if (!Objects.deepEquals(object.get(), shown)) {
				object.set(shown);
			}
		}
	}
}
