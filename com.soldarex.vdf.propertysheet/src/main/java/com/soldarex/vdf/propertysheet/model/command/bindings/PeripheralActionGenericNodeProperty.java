/*
 * Describes a plain string property identified by one id, with no parent, label or description and
 * every flag false. PeripheralActionModelNodeType uses it for its "name" property.
 */
package com.soldarex.vdf.propertysheet.model.command.bindings;

import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.component.model.IModelInfo;
import com.soldarex.uidesigner.rcp.component.types.IType;
import com.soldarex.uidesigner.rcp.component.types.impl.BuiltInType;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.vdf.core.model.ASparseDevice;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;

public class PeripheralActionGenericNodeProperty implements INodeTypeProperty {
  private IModelInfo   modelInfo;
  private IType        type;
  /**
   * Holds a single element, the property id passed to the constructor.
   */
  private List<String> idPath = new ArrayList<>();
  protected IPropertyValue value;

  public PeripheralActionGenericNodeProperty(ASparseDevice sparseDevice, IModelInfo modelInfo, String propertyId) throws CoreException {
    idPath.add(propertyId);
    this.type = BuiltInType.STRING;
  }

  @Override
  public List<String> getIdPath() {
    return idPath;
  }

  @Override
  public IType getType() {
    return type;
  }

  /**
   * The default comes from the built-in string type.
   */
  public Object getDefaultValue() {
    return type.getDefaultValue();
  }

  public IModelInfo getModel() {
    return modelInfo;
  }

  @Override
  public INodeTypeProperty getParentProperty() {
    // A null parent makes this a top-level property.
    return null;
  }

  public String getLabel() {
    return null;
  }

  public String getDescription() {
    return null;
  }

  /**
   * All flags are false, so the property is visible, editable, persisted, and not a constructor
   * argument.
   */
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



}
