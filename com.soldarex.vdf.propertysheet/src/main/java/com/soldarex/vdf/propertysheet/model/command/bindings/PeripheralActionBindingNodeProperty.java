/*
 * Exposes one peripheral action of a sparse device as a string-typed property-sheet property, and
 * its id path is the action name. Construction loads the device's current properties and its
 * property schema from the VDS client, and schema defaults fill in properties the device does not
 * report. setupValueObject binds the property once to a property value and seeds that value. A
 * change listener then writes each edit to the device: a new binding is sent as a configuration
 * setting, and a cleared binding removes the old action's setting. The node that owns the value
 * must have a PeripheralActionModelNodeType.
 */
package com.soldarex.vdf.propertysheet.model.command.bindings;

import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.component.model.IModelInfo;
import com.soldarex.uidesigner.rcp.component.types.IType;
import com.soldarex.uidesigner.rcp.component.types.impl.BuiltInType;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.utils.PropertyUtils;
import com.soldarex.vdf.core.MLException;
import com.soldarex.vdf.core.SparseDevicePropertySchema;
import com.soldarex.vdf.core.VDSClient;
import com.soldarex.vdf.core.VDSManager;
import com.soldarex.vdf.core.model.ASparseDevice;
import com.soldarex.vdf.core.model.DeviceProperty;
import com.soldarex.vdf.core.model.PeripheralAction;
import com.soldarex.vdf.core.model.PeripheralActionBinding;
import com.soldarex.vdf.core.model.PeripheralActionConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import ml.cfg.ConfigurationSettings.ConfigurationProperty;
import ml.cfg.ConfigurationSettings.ConfigurationSetting;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

/**
 * This class creates and defines property for sparse device node in peripheral
 * config editor.
 *
 */
public class PeripheralActionBindingNodeProperty implements INodeTypeProperty {

  private static Logger                         logger = LoggerCreator.createLogger(PeripheralActionBindingNodeProperty.class);
  private IModelInfo                            modelInfo;
  private final PeripheralAction                action;
  private final String                          propertyId;
  private IType                                 type;
  private List<String>                          idPath;
  /**
   * Assigned only by setupValueObject; once it is non-null, later setup calls do nothing, so only
   * one listener is ever attached.
   */
  protected IPropertyValue                      value;
  private PeripheralActionConfiguration         actionConfig;
  private ASparseDevice                         sparseDevice;
  /**
   * Keyed by property name; holds the properties the device reports plus default-built entries for
   * schema types the device lacks.
   */
  private HashMap<String, DeviceProperty>       sparseDeviceProperties;
  /**
   * Schema types keyed by name; null schema entries are skipped.
   */
  private HashMap<String, ConfigurationProperty> configurationProperties;

  public PeripheralActionBindingNodeProperty(ASparseDevice sparseDevice, IModelInfo modelInfo,
      PeripheralActionConfiguration peripheralActionConfiguration, PeripheralAction action) throws CoreException {

    this.sparseDevice = sparseDevice;
    this.modelInfo = modelInfo;
    this.action = action;
    // The action name is both the property id and the only element of the id path.
    this.propertyId = action.getName();
    this.actionConfig = peripheralActionConfiguration;
    this.idPath = new ArrayList<>();
    this.idPath.add(this.propertyId);
    // set the property type
    this.type = BuiltInType.STRING;

    // Runs after the device field is set, because it queries the VDS client by the device's
    // descriptor name during construction.
    initSparseDeviceProperties();
  }

  public PeripheralAction getAction() {
    return this.action;
  }

  /**
   * This setting name is the configuration key that handleUserChange removes when a binding is
   * cleared.
   */
  public String getDevicePropertyName() {
    return this.action.getSettingName();
  }

  public PeripheralActionConfiguration getActionConfiguration() {
    return this.actionConfig;
  }

  public void setActionConfiguration(PeripheralActionConfiguration actionConfiguration) {

    this.actionConfig = actionConfiguration;
  }


  @Override
  public List<String> getIdPath() {
    return this.idPath;
  }


  @Override
  public IType getType() {
    return this.type;
  }

  public Object getDefaultValue() {
    return this.type.getDefaultValue();
  }

  public IModelInfo getModel() {
    return this.modelInfo;
  }

  @Override
  public INodeTypeProperty getParentProperty() {
    return null;
  }

  public String getLabel() {
    return null;
  }

  public String getDescription() {
    return null;
  }

  public boolean isReadOnly() {
    return false;
  }

  public boolean isHidden() {
    return false;
  }

  public boolean isTransient() {

    return false;

  }

  public boolean isInternal() {

    return false;
  }

  public boolean isConstructorArgument() {

    return false;
  }

  public String setOnContructCondition() {

    return null;
  }

  /**
   * Binds this definition to a property value, seeds it from the defaults, and starts forwarding
   * user edits to the device.
   */
  public void setupValueObject(IPropertyValue propertyValue, PeripheralActionBinding[] defaultValue) {
    if (this.value != null) {
      return;
    }

    INodeTypeProperty pDef = propertyValue.getNodeTypeProperty();
    // The value must belong to this definition; otherwise the assertion fails when assertions are
    // enabled, and the method returns unbound.
    if (pDef != this) {
      assert false;
      return;
    }

    // Only the first binding is used; a null or empty array seeds the value with null.
    if (defaultValue != null && defaultValue.length > 0) {
      // The value is set before the listener is added, so seeding does not write anything to the
      // device.
      propertyValue.getObjectProperty().set(defaultValue[0]);
    } else {
      propertyValue.getObjectProperty().set(null);
    }

    this.value = propertyValue;
    ChangeListener<Object> propListener = new ChangeListener<Object>() {
      @Override
      public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
        handleUserChange(propertyValue, oldValue, newValue);
      }
    };

    propertyValue.getObjectProperty().addListener(propListener);

  }


  /**
   * Writes a newly selected binding to the device configuration, or removes
   * the old one when the selection is cleared.
   */
  private void handleUserChange(IPropertyValue pValue, Object oldInput, Object newInput) {
    IModelNode ownerNode = PropertyUtils.getModelNode(pValue.getObjectProperty());
    // The edit is handled only when the owning node has the peripheral action node type; otherwise
    // it asserts and returns.
    if (!(ownerNode.getNodeType() instanceof PeripheralActionModelNodeType)) {
      assert false;
      return;
    }

    // A non-null new value takes priority: when a binding replaces another, only the new setting
    // is written and no removal call is made.
    if (newInput != null) {
      PeripheralActionBinding newBinding = (PeripheralActionBinding) newInput;
      ConfigurationSetting setting = newBinding.createConfigurationSetting();
      try {
        // createConfigurationSetting may return null, in which case an empty settings list is
        // sent.
        List<ConfigurationSetting> settings = (setting != null) ? Collections.singletonList(setting) : Collections.emptyList();
        VDSManager.instance().getVDSClient().setDeviceConfigurations(this.sparseDevice.getDescriptor().getName(), settings, null);
      } catch (MLException e) {
        // A failed write is only logged, and the property keeps the new value.
        logger.error("Failed to set peripheral action binding: " + newBinding.getAction().getSettingName(), e);
      }
    } else if (oldInput != null) {
      PeripheralActionBinding oldBinding = (PeripheralActionBinding) oldInput;
      try {
        // Removal is keyed by the old action's setting name, not by the binding itself.
        VDSManager.instance().getVDSClient().removeDeviceConfigurations(this.sparseDevice.getDescriptor().getName(),
            Collections.singletonList(oldBinding.getAction().getSettingName()), null);
      } catch (MLException e) {
        logger.error("Failed to remove old binding: " + oldBinding.getAction(), e);
      }
    }
  }

  /**
   * For example, if the device reports "a" and the schema defines "a" and "b", the map keeps the
   * device's "a" and adds "b" built from the schema default, while both schema types go into
   * configurationProperties.
   */
  private void initSparseDeviceProperties() {
    sparseDeviceProperties = new HashMap<String, DeviceProperty>();
    configurationProperties = new HashMap<String, ConfigurationProperty>();
    String sparseDeviceName = this.sparseDevice.getDescriptor().getName();
    VDSClient vdsClient=VDSManager.instance().getVDSClient();
    List<DeviceProperty> deviceProperties = vdsClient
        .getSparseDeviceProperties(sparseDeviceName);
    SparseDevicePropertySchema schema = vdsClient
        .getSparseDevicePropertySchema(sparseDeviceName);
    for (DeviceProperty deviceProperty : deviceProperties) {
      // If names repeat, the later device property replaces the earlier one.
      this.sparseDeviceProperties.put(deviceProperty.getName(), deviceProperty);
    }
    for (ConfigurationProperty type : schema.getTypes().values()) {
      if (type == null) {
        continue;
      }
      DeviceProperty deviceProp = this.sparseDeviceProperties
          .get(type.getName());
      // The schema default is used only when the device did not report the property.
      if (deviceProp == null) {
        deviceProp = new DeviceProperty(type.getName(),
            type.getDefault().getValueCase(),
            DeviceProperty.getVariantValue(type.getDefault()));
        this.sparseDeviceProperties.put(type.getName(), (deviceProp));
      }

      this.configurationProperties.put(type.getName(), type);
    }
  }

  /**
   * Returns the live map, so changes made by callers affect this instance.
   */
  public HashMap<String, ConfigurationProperty> getConfigurationProperties() {
    return this.configurationProperties;
  }

}
