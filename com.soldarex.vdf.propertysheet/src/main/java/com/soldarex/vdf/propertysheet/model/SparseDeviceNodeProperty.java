/*
 * Adapts one sparse device engine property into a property-sheet node property so the sheet can
 * show and edit it. The constructor derives the sheet type from the device property's value case,
 * with floating lists refined by the configuration type string and enums given a freshly
 * registered enumeration type. setupValueObject binds one sheet value: it copies the device value
 * into it, records the owning device's name, and then installs a listener. On each edit,
 * handleUserChange writes the sheet value back into the wrapped DeviceProperty, optionally sends
 * it to the VDS client, and flags the device configuration as changed. Default values for struct
 * types read the bound value, so setupValueObject is expected to run first.
 */
package com.soldarex.vdf.propertysheet.model;

import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.component.gen.types.EnumerationType;
import com.soldarex.uidesigner.rcp.component.gen.types.Enumerator;
import com.soldarex.uidesigner.rcp.component.gen.types.TypesFactory;
import com.soldarex.uidesigner.rcp.component.model.IModelInfo;
import com.soldarex.uidesigner.rcp.component.types.IStructType;
import com.soldarex.uidesigner.rcp.component.types.IType;
import com.soldarex.uidesigner.rcp.component.types.impl.BuiltInType;
import com.soldarex.uidesigner.rcp.component.types.impl.MEnumerationType;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.node.ModelNodeFactory;
import com.soldarex.uidesigner.rcp.document.properties.ListObjectProperty;
import com.soldarex.uidesigner.rcp.document.properties.StructObjectProperty;
import com.soldarex.uidesigner.rcp.document.utils.PropertyUtils;
import com.soldarex.vdf.core.AppDataStorage;
import com.soldarex.vdf.core.MLException;
import com.soldarex.vdf.core.VDSManager;
import com.soldarex.vdf.core.model.DeviceProperty;
import com.soldarex.vdf.core.model.EnumDeviceProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import ml.cfg.ConfigurationSettings;
import ml.cfg.ConfigurationSettings.ConfigurationProperty;
import ml.cfg.ConfigurationSettings.Enumeration;
import ml.cfg.ConfigurationSettings.NamedMapFieldEntry;
import ml.cfg.ConfigurationSettings.Variant;
import ml.cfg.ConfigurationSettings.Variant.ValueCase;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

/**
 * Implementation of {@link INodeTypeProperty} for vdf property sheet. This wraps a Sparse Device engine property.
 */
@SuppressWarnings("restriction")
public class SparseDeviceNodeProperty implements INodeTypeProperty {
  /**
   * Shared by all instances; used for default-value, write-back and unhandled-type failures, which
   * are logged rather than thrown.
   */
  private static Logger logger = LoggerCreator.createLogger(SparseDeviceNodeProperty.class);

  /**
   * The engine property being wrapped; applyValueToDeviceProperty mutates it in place and
   * applyValueToVDS sends this same object.
   */
  private  DeviceProperty sparseDeviceProp;
  /**
   * Configuration metadata for the property; may be null, in which case the label falls back to
   * the property name and the flags report false.
   */
  private  ConfigurationSettings.ConfigurationProperty sparseDevicePropertyType;
  private  IModelInfo model;

  /**
   * Resolved once in the constructor; it drives the default-value switch and the color/RGBA/vec3
   * branches in both copy directions.
   */
  private IType type;
  private List<String> idPath;
  /**
   * The sheet value bound by setupValueObject; it stays null until then, and that null state is
   * what lets binding happen once.
   */
  private IPropertyValue value;
  /**
   * When false, edits still update the wrapped property and the changed flag but are not sent to
   * the VDS client.
   */
  private boolean allowWriteToBackend = true;


  /**
   * Name of the owning sparse device, resolved from the bound value's node; used as the target of
   * VDS writes and the changed flag.
   */
  private String sdevName;

  /**
   * Builds a top-level property whose id path is the single property name. Enum properties get a
   * new enumeration type; every other kind is mapped by value case, which may throw CoreException.
   */
  public SparseDeviceNodeProperty(DeviceProperty sdevProp, ConfigurationProperty propertyType, IModelInfo model) throws CoreException {
    sparseDeviceProp = sdevProp;
    sparseDevicePropertyType = propertyType;
    this.model = model;
    idPath = new ArrayList<String>();
    idPath.add(sdevProp.getName());
    if (sdevProp instanceof EnumDeviceProperty){
    	type = createEnumerationType((EnumDeviceProperty) sdevProp);     	
    }else
    	type = getITypeFromDeviceProperty(sdevProp);
  }

  /**
   * Maps scalar cases to built-in types and list or map cases to named types looked up in the
   * model. An unrecognised case, such as VALUE_NOT_SET, raises a CoreException that names the
   * property.
   */
  private IType getITypeFromDeviceProperty(DeviceProperty deviceProperty) throws CoreException {
    switch (deviceProperty.getType()) {
      case STR:
        return BuiltInType.STRING;
      case INTEGER:
        return BuiltInType.INTEGER;
      case FLOATING:
        return BuiltInType.FLOAT;
      case BOOLEAN:
        return BuiltInType.BOOLEAN;
      case STR_LIST:
        return model.getType("stringList");
      case INTEGER_LIST:
        return model.getType("integerList");
      case FLOATING_LIST:
        return getITypeFromFloatingListProperty();
      case BOOL_LIST:
        return model.getType("booleanList");
      case NAMED_MAP:
        return model.getType("namedMap");
      default:
        throw new CoreException(
            new Status(IStatus.ERROR, Activator.getContext().getBundle().getSymbolicName(),
                "Unknown type for the sparse device property: " + deviceProperty.getName())
        );
    }
  }

  /**
   * Reads the configuration type string, so floating-list properties need non-null metadata. "rgb"
   * and "rgba" become built-in color types, "vec3", "vec4" and "quat" are model types, and
   * anything else is treated as a plain float list.
   */
  private IType getITypeFromFloatingListProperty() throws CoreException {
    if ("rgb".equals(sparseDevicePropertyType.getType())) {
      return BuiltInType.COLOR;
    } else if ("rgba".equals(sparseDevicePropertyType.getType())) {
    	return BuiltInType.RGBA;
    } else if ("vec3".equals(sparseDevicePropertyType.getType())) {
      return model.getType("vec3");
    } else if ("vec4".equals(sparseDevicePropertyType.getType())) {
      return model.getType("vec4");
    } else if ("quat".equals(sparseDevicePropertyType.getType())) {
      return model.getType("quat");
    } else {
      return model.getType("floatList");
    }
  }
  
  /**
   * Each enum value string serves as id, value and label of one enumerator; for values A and B the
   * type offers exactly A and B. The type is registered in the model under the property name, then
   * wrapped and returned.
   */
  private IType createEnumerationType(EnumDeviceProperty deviceProperty) {
	  
	EnumerationType data = TypesFactory.eINSTANCE.createEnumerationType();
    data.setTypeId(deviceProperty.getName());

    Enumeration deviceEnum = deviceProperty.getEnumeration();
    for (String value : deviceEnum.getValueList()) {
      Enumerator enumerator = TypesFactory.eINSTANCE.createEnumerator();
      enumerator.setId(value);
      enumerator.setValue(value);
      enumerator.setLabel(value);
      data.getEnumerator().add(enumerator);
    }
    MEnumerationType enumerationType = new MEnumerationType(data);
    model.registerType(data.getTypeId(), enumerationType);
    return enumerationType;
  }

  DeviceProperty getSparseDeviceProperty() {
    return sparseDeviceProp;
  }

  @Override
  public List<String> getIdPath() {
    return idPath;
  }

  @Override
  public INodeTypeProperty getParentProperty() {
    return null;
  }

  @Override
  public IType getType() {
    return type;
  }

  public String getLabel() {
    return sparseDevicePropertyType != null ? sparseDevicePropertyType.getLabel() : sparseDeviceProp.getName();
  }

  public String getDescription() {
    return sparseDevicePropertyType != null ? sparseDevicePropertyType.getDescription() : "";
  }

  /**
   * Maps the configuration's Variant default onto the representation the sheet expects for the
   * resolved type. Color and RGBA become a double array; a default list of 1, 0.5 and 0 gives
   * {1.0, 0.5, 0.0}.
   */
  public Object getDefaultValue() {
    // Without type metadata the type's own default is used.
    if (sparseDevicePropertyType == null) {
      return type.getDefaultValue();
    }
    Variant defaultValue = sparseDevicePropertyType.getDefault();
    if (type instanceof BuiltInType) {
      BuiltInType builtInType = (BuiltInType) type;
      // Built-in types not named in this switch fall through to the type's own default at the end.
      switch (builtInType) {
        case BOOLEAN:
          return defaultValue.getBoolean();
        case STRING:
          return defaultValue.getStr();
        case INTEGER:
          return defaultValue.getInteger();
        case FLOAT:
          return defaultValue.getFloating();
        case COLOR:
        case RGBA:
          return defaultValue.getFloatingList().getValueList().stream().mapToDouble(Float::doubleValue).toArray();
      }
    } else if (type instanceof MEnumerationType) {
      return defaultValue.getStr();
    } else if (type instanceof IStructType) {
      // Builds a fresh property value on the node that owns the bound value, which is why this
      // needs setupValueObject to have run.
      IModelNode node = PropertyUtils.getNode(value);
      try {
        IPropertyValue propertyValue = ModelNodeFactory.instance().createProperty(this, node);
        ObjectProperty<Object> objectProperty = propertyValue.getObjectProperty();
        if (objectProperty instanceof StructObjectProperty) {
          StructObjectProperty structProp = (StructObjectProperty) objectProperty;
          // If the struct has no members or the variant carries no value, this falls back to the
          // type's default below.
          if (initStructObjectProperty(structProp, defaultValue)) {
            return structProp;
          }
        }
      } catch (CoreException e) {
        logger.error(MessageFormat.format("Failed to retrieve default value for MStructType property ''{0}''.", sparseDeviceProp.getName()), e);
      }
    }
    return type.getDefaultValue();
  }

  /**
   * Tries the variant's value kinds in a fixed order, from boolean to string list, and the first
   * one present wins. Scalars are wrapped in a one-element list, so a floating default of 2.5
   * fills the members from [2.5].
   */
  private boolean initStructObjectProperty(StructObjectProperty structProp,
                                           Variant defaultValue) {
    // A struct with no member ids cannot take a default, so the caller falls back to the type
    // default.
    if (structProp == null || structProp.getMemberPropertyIds().size() == 0) {
      return false;
    }
    try {
      if (defaultValue.hasBoolean()) {
        PropertyUtils.setStructMembers(structProp, Arrays.asList(defaultValue.getBoolean()));
        return true;
      }
      if (defaultValue.hasBoolList()) {
        PropertyUtils.setStructMembers(structProp, defaultValue.getBoolList().getValueList());
        return true;
      }
      if (defaultValue.hasFloating()) {
        PropertyUtils.setStructMembers(structProp, Arrays.asList(defaultValue.getFloating()));
        return true;
      }
      if (defaultValue.hasFloatingList()) {
        PropertyUtils.setStructMembers(structProp, defaultValue.getFloatingList().getValueList());
        return true;
      }
      if (defaultValue.hasInteger()) {
        PropertyUtils.setStructMembers(structProp, Arrays.asList(defaultValue.getInteger()));
        return true;
      }
      if (defaultValue.hasIntegerList()) {
        PropertyUtils.setStructMembers(structProp, defaultValue.getIntegerList().getValueList());
        return true;
      }
      if (defaultValue.hasStr()) {
        PropertyUtils.setStructMembers(structProp, Arrays.asList(defaultValue.getStr()));
        return true;
      }
      if (defaultValue.hasStrList()) {
        PropertyUtils.setStructMembers(structProp, defaultValue.getStrList().getValueList());
        return true;
      }
      logger.warning(MessageFormat.format("Could not initialize default value for struct ''{0}''. Default value could not be parsed.", structProp.getIdPath()));
    } catch (IllegalStateException e) {
      logger.error(e.getMessage(), e);
    }
    return false;
  }

  public boolean isReadOnly() {
    if (sparseDevicePropertyType != null && sparseDevicePropertyType.getReadOnly()) {
      return true;
    }
    return false;
  }

  /**
   * Hidden when the metadata marks the property as not user-visible; without metadata, properties
   * are shown.
   */
  public boolean isHidden() {
    if (sparseDevicePropertyType != null && !sparseDevicePropertyType.getUserVisible()) {
      return true;
    }
    return false;
  }

  public boolean isTransient() {
    if (sparseDevicePropertyType != null && sparseDevicePropertyType.getTransient()) {
      return true;
    }
    return false;
  }

  /**
   * Uses the same user-visible test as isHidden, so internal and hidden agree for any given
   * metadata.
   */
  public boolean isInternal() {
    if (sparseDevicePropertyType != null && sparseDevicePropertyType.getUserVisible() == false) {
      return true;
    }
    return false;
  }

  public IModelInfo getModel() {
    return model;
  }

  public boolean isConstructorArgument() {
    return false;
  }

  public String setOnContructCondition() {
    return null;
  }

  /**
   * Binds the sheet value once: later calls return at once, and a value owned by a different node
   * property is rejected. It fills the value from the device property before adding listeners, so
   * the initial copy does not trigger a write-back.
   */
  public void setupValueObject(final IPropertyValue pValue) {
    if (value != null) return;
    INodeTypeProperty propertyType = pValue.getNodeTypeProperty();
    if (propertyType != this) {
      assert false;
      return;
    }
    value = pValue;
    this.sdevName = getSparseDeviceName(pValue);

    // One listener serves the scalar value, each list item, each struct member and the list
    // itself, so every change funnels into handleUserChange.
    final ChangeListener<Object> listener = new ChangeListener<Object>() {

      @Override
      public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
        SparseDeviceNodeProperty.this.handleUserChange(pValue, newValue);

        // A list property reports a length change as Integer old and new values. Growing from 2 to
        // 4 attaches the listener to items 2 and 3; shrinking attaches nothing.
        if (observable instanceof ListObjectProperty
            && oldValue instanceof Integer && newValue instanceof Integer) {

          // list length changed
          int oldLen = (Integer) oldValue;
          int newLen = (Integer) newValue;
          ListObjectProperty listObjectProperty = (ListObjectProperty) observable;

          // listen for child changes (by installing us)
          IPropertyValue items[] = listObjectProperty.getItems();
          for (int i = oldLen; i < newLen; ++i)
            items[i].getObjectProperty().addListener(this);
        }
      }
    };

    ObjectProperty<Object> psValueObject = null;
    // Copy device property value to value struct.
    switch (sparseDeviceProp.getType()) {
      case STR:
      case INTEGER:
      case FLOATING:
      case BOOLEAN:
        pValue.getObjectProperty().setValue(sparseDeviceProp.getValue());
        pValue.getObjectProperty().addListener(listener);
        break;

      case FLOATING_LIST:
        if (isColorType() || isRGBAType()) {
          // color or RGBA
          assert sparseDeviceProp.getValue() instanceof List;
          // Numbers are converted to doubles because the color editor holds a double array.
          List<?> sdValueList = (List<?>) sparseDeviceProp.getValue();
          assert (isColorType() && sdValueList.size() >= 3) || (isRGBAType() && sdValueList.size() == 4);

          pValue.getObjectProperty().setValue(sdValueList.stream()
              .mapToDouble(v -> ((Number) v).doubleValue())
              .toArray());
          pValue.getObjectProperty().addListener(listener);
          break;
        } else if (this.isVec3Type()) {
          // vec3
          psValueObject = pValue.getObjectProperty();
          assert psValueObject instanceof StructObjectProperty;

          assert sparseDeviceProp.getValue() instanceof List;
          List<?> sdValueList = (List<?>) sparseDeviceProp.getValue();
          assert sdValueList.size() == 3;

          // vec3 is shown as a struct with members x, y and z, filled in order from list elements
          // 0, 1 and 2.
          StructObjectProperty structValue = (StructObjectProperty) psValueObject;

          structValue.getMemberProperty("x").getObjectProperty().setValue(sdValueList.get(0));
          structValue.getMemberProperty("y").getObjectProperty().setValue(sdValueList.get(1));
          structValue.getMemberProperty("z").getObjectProperty().setValue(sdValueList.get(2));

          structValue.getMemberProperty("x").getObjectProperty().addListener(listener);
          structValue.getMemberProperty("y").getObjectProperty().addListener(listener);
          structValue.getMemberProperty("z").getObjectProperty().addListener(listener);
          break;
        }
        // other float lists are handled as plain lists
      case STR_LIST:
      case INTEGER_LIST:
      case BOOL_LIST:
        // Float lists other than color, RGBA and vec3 arrive here by fall-through and share the
        // plain-list handling.
        psValueObject = pValue.getObjectProperty();
        assert psValueObject instanceof ListObjectProperty;
        ListObjectProperty psListPropValue = (ListObjectProperty) psValueObject;

        assert sparseDeviceProp.getValue() instanceof List;
        List<?> sdValueList = (List<?>) sparseDeviceProp.getValue();
        ((ListObjectProperty) psValueObject).set(sdValueList.size());
        for (int i = 0; i < sdValueList.size(); ++i) {
          Object value = sdValueList.get(i);
          ((ListObjectProperty) psValueObject).replaceItem(i,value);
        }
        // Listening on both items and the list catches edits to single entries as well as length
        // changes.
        for (IPropertyValue pv : psListPropValue.getItems())
          pv.getObjectProperty().addListener(listener);
        psListPropValue.addListener(listener);
        break;

      case NAMED_MAP:
        psValueObject = pValue.getObjectProperty();
        assert psValueObject instanceof ListObjectProperty;
        psListPropValue = (ListObjectProperty) psValueObject;

        assert sparseDeviceProp.getValue() instanceof List;
        sdValueList = (List<?>) sparseDeviceProp.getValue();
        ((ListObjectProperty) psValueObject).set(sdValueList.size());

        // Each map entry is shown as a struct item with "key" and "value" members. The value
        // Variant is turned into a plain object by DeviceProperty.getVariantValue.
        IPropertyValue[] listItems = ((ListObjectProperty) psValueObject).getItems();
        for (int i = 0; i < sdValueList.size(); ++i) {
          Object value = sdValueList.get(i);
          NamedMapFieldEntry ent = (NamedMapFieldEntry) value;
          StructObjectProperty structValue = (StructObjectProperty) listItems[i].getObjectProperty();
          IPropertyValue valValue = structValue.getMemberProperty("key");
          valValue.getObjectProperty().setValue(ent.getKey());
          valValue = structValue.getMemberProperty("value");
          valValue.getObjectProperty().setValue(DeviceProperty.getVariantValue(ent.getValue()));

          structValue.getMemberProperty("key").getObjectProperty().addListener(listener);
          structValue.getMemberProperty("value").getObjectProperty().addListener(listener);
        }
        for (IPropertyValue pv : listItems)
          pv.getObjectProperty().addListener(listener);
        psListPropValue.addListener(listener);
        break;
      case NAMED_MAP_LIST:
        logger.error("NAMED_MAP_LIST not handled");
        break;
      case VALUE_NOT_SET:
        assert false;
    }

  }


  /**
   * Updates the local copy first, so the VDS write below sends the edited value. The changed flag
   * is set even when the backend write is turned off or fails.
   */
  private void handleUserChange(IPropertyValue pValue, Object newV) {
    applyValueToDeviceProperty(pValue, newV);
    if(allowWriteToBackend)
      applyValueToVDS(pValue);
    // Mark the sparse device's configuration as changed.
    AppDataStorage.instance().setDeviceConfigurationChanged(sdevName, true);
  }

  /**
   * Sends the whole wrapped property as a one-element array. An MLException is logged and not
   * passed on to the caller.
   */
  private void applyValueToVDS(IPropertyValue pValue) {
    try {
      VDSManager.instance().getVDSClient().setDeviceProperties(
          sdevName, new DeviceProperty[] {sparseDeviceProp});
    } catch (MLException e) {
      logger.error(MessageFormat.format("Failed to write properties for sparse device ''{0}''",
                                      sdevName), e);
    }
  }

  /**
   * The sheet value's bean is the owning model node, whose node type must be a sparse device node
   * type. Otherwise the result is null, under the assert.
   */
  private String getSparseDeviceName(IPropertyValue pValue) {
    IModelNode ownerNode = (IModelNode) pValue.getObjectProperty().getBean();
    if (!(ownerNode.getNodeType() instanceof SparseDeviceNodeType)) {
      assert false;
      return null;
    }
    SparseDeviceNodeType nodeType = (SparseDeviceNodeType) ownerNode.getNodeType();
    return nodeType.getSparseDevice().getDescriptor().getName();
  }

  /**
   * The inverse of setupValueObject: it rebuilds the engine-side value from the whole sheet value,
   * not just newV, for every list, color and struct case.
   */
  private void applyValueToDeviceProperty(IPropertyValue pValue, Object newV) {
    Variant.ValueCase pbType = sparseDeviceProp.getType();

    List list = null;
    List<DeviceProperty> mapArray = null;
    IPropertyValue[] items;
    ObjectProperty<Object> psValueObject = null;

    switch (pbType) {
      case STR:
      case INTEGER:
      case BOOLEAN:
        sparseDeviceProp.setValue(newV);
        break;
      case FLOATING:
        // The sheet may hold any Number; it is narrowed to float, so a double 0.25 is stored as
        // 0.25f.
        sparseDeviceProp.setValue(((Number) newV).floatValue());
        break;

      case FLOATING_LIST:

        if (isColorType() || isRGBAType()) {
          // color or RGBA
          psValueObject = pValue.getObjectProperty();
          assert psValueObject.getValue() instanceof double[];

          // Reads the current double array rather than newV. Indexes 0 to 2 give RGB, and RGBA
          // adds index 3, so {1, 0.5, 0, 1} becomes four Floats.
          double[] psValues = (double[]) psValueObject.getValue();
          list = new ArrayList<Float>();
          list.add(new Float(psValues[0]));
          list.add(new Float(psValues[1]));
          list.add(new Float(psValues[2]));
          if (isRGBAType()) {
        	 list.add(new Float(psValues[3]));
          }

          sparseDeviceProp.setValue(list);
          break;
        } else if (this.isVec3Type()) {
          // vec3
          psValueObject = pValue.getObjectProperty();
          assert psValueObject instanceof StructObjectProperty;

          list = new ArrayList<Float>();

          // Member values are narrowed to float, so x, y and z given as doubles produce a
          // three-Float list.
          StructObjectProperty structValue = ((StructObjectProperty) psValueObject);

          list.add(((Number) structValue.getMemberProperty("x").getObjectProperty().getValue()).floatValue());
          list.add(((Number) structValue.getMemberProperty("y").getObjectProperty().getValue()).floatValue());
          list.add(((Number) structValue.getMemberProperty("z").getObjectProperty().getValue()).floatValue());

          sparseDeviceProp.setValue(list);
          break;
        }
        // other float lists are handled as plain lists
      case STR_LIST:
      case INTEGER_LIST:
      case BOOL_LIST:
        psValueObject = pValue.getObjectProperty();
        assert psValueObject instanceof ListObjectProperty;
        ListObjectProperty psListPropValue = (ListObjectProperty) psValueObject;

        items = psListPropValue.getItems();
        // The FLOATING_LIST case here is reached only by falling through from the outer float-list
        // branch.
        switch (pbType) {
          case STR_LIST:
            list = new ArrayList<String>();
            break;
          case INTEGER_LIST:
            list = new ArrayList<Long>();
            break;
          case FLOATING_LIST:
            list = new ArrayList<Float>();
            break;
          case BOOL_LIST:
            list = new ArrayList<Boolean>();
            break;
          default:
            logger.warning("unhandled property type: " + pbType);
            return;
        }
        for(IPropertyValue v : items) {
          Object rawValue = v.getObjectProperty().getValue();
          // Float items are narrowed from whatever Number the sheet holds; other kinds are copied
          // as they are.
          if (pbType == ValueCase.FLOATING_LIST){
          	  list.add(((Number) rawValue).floatValue());
          }
          else{
          	list.add(rawValue);
         }
          
        }
        sparseDeviceProp.setValue(list);
        break;

      case NAMED_MAP:
        psValueObject = pValue.getObjectProperty();
        assert psValueObject instanceof ListObjectProperty;
        psListPropValue = (ListObjectProperty) psValueObject;

        items = psListPropValue.getItems();

        mapArray = new ArrayList<DeviceProperty>();
        for(IPropertyValue v : items) {
          StructObjectProperty structValue = ((StructObjectProperty) v.getObjectProperty());
          Object key = structValue.getMemberProperty("key").getObjectProperty().getValue();
          Object value = structValue.getMemberProperty("value").getObjectProperty().getValue();
          // Each entry becomes a string-typed property named by its key; key "gain" with value 3
          // gives a property named "gain" holding "3".
          DeviceProperty ent = new DeviceProperty(String.valueOf(key), ValueCase.STR, (String.valueOf(value)));
          mapArray.add(ent);
        }

        sparseDeviceProp.setValue(mapArray);
        break;

      case NAMED_MAP_LIST:
        logger.error("NAMED_MAP_LIST not handled");
        break;

      case VALUE_NOT_SET:
        assert false;
    }

  }

  private boolean isVec3Type() {
    return type.getId().equals("vec3");
  }

  private boolean isColorType() {
    // Matches either the built-in color type or a model type whose id is "rgb".
    if (BuiltInType.COLOR.equals(type) || type.getId().equals("rgb")) {
      return true;
    }
    return false;
  }
  
  private boolean isRGBAType() {
	  if (BuiltInType.RGBA.equals(type) || type.getId().equals("rgba")) {
	      return true;
	    }
	    return false;
  }

  /**
   * Lets callers stop edits from reaching the VDS client while local updates and change tracking
   * continue.
   */
  public void setAllowWriteToBackend(boolean allow) {
    this.allowWriteToBackend = allow;
  }
}
