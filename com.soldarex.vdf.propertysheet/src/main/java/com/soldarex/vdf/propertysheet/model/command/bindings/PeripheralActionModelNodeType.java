/*
 * Describes a sparse device as a node in the peripheral action editor. Its id is the device's
 * descriptor name, and it exposes only a "name" property. It also queues device property writes:
 * writeValueToVDS adds to the pending list and flushes at once unless a batch is open, and in that
 * case endBatchUpdate sends everything queued in a single setDeviceProperties call. The batching
 * methods and the flush are synchronized on the instance. PeripheralActionBindingNodeProperty
 * handles an edit only when the owning node has this type.
 */
package com.soldarex.vdf.propertysheet.model.command.bindings;

import com.soldarex.uidesigner.rcp.component.components.ICategory;
import com.soldarex.uidesigner.rcp.component.components.INodeType;
import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.component.components.ISrcGenType;
import com.soldarex.uidesigner.rcp.component.model.IModelInfo;
import com.soldarex.vdf.core.MLException;
import com.soldarex.vdf.core.VDSManager;
import com.soldarex.vdf.core.model.ASparseDevice;
import com.soldarex.vdf.core.model.DeviceProperty;
import com.soldarex.vdf.core.model.PeripheralActionModel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

/**
 * A node type to provide peripheral actions cofiguration
 *
 */
public class PeripheralActionModelNodeType implements INodeType {


  private static Logger                          logger = LoggerCreator.createLogger(PeripheralActionModelNodeType.class);
  private IModelInfo modelInfo;

  /**
   * A LinkedHashMap keeps the properties in insertion order.
   */
  private LinkedHashMap<String, INodeTypeProperty> properties;
  private ASparseDevice sparseDevice;

  private boolean batchUpdate;
  /**
   * Pending writes; each flush attempt clears the list, even when the write fails.
   */
  private List<DeviceProperty> changedProperties = new ArrayList<>();

  public PeripheralActionModelNodeType(IModelInfo modelInfo, ASparseDevice sparseDevice, PeripheralActionModel actionModel)
      throws CoreException {
    // These checks run only with assertions enabled; otherwise a null device fails later when
    // getId dereferences it.
    assert modelInfo != null;
    this.modelInfo = modelInfo;
    assert sparseDevice != null;
    this.sparseDevice = sparseDevice;

    this.properties = new LinkedHashMap<>();
    properties.put("name", new PeripheralActionGenericNodeProperty(sparseDevice, modelInfo, "name"));
  }


  @Override
  public String getId() {
    // The node id is the device's descriptor name, the same name used for the VDS calls.
    return sparseDevice.getDescriptor().getName();
  }

  /**
   * @return the sparseDevice
   */
  public ASparseDevice getSparseDevice() {
    return sparseDevice;
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<String, INodeTypeProperty> getProperties() {
    return this.properties;
  }


  public IModelInfo getModel() {
    return this.modelInfo;
  }

  public String getIconPath(String tag) {
    return null;
  }

  public String getLabel() {
    return null;
  }

  public String getDescription() {
    return null;
  }

  public boolean isUserCreatable() {
    return false;
  }

  public ICategory getCategory() {
    return null;
  }

  public boolean isAbstract() {
    return false;
  }

  public INodeType getBaseNodeType() {
    return null;
  }

  public String getNodeNamePrefix() {
    return null;
  }

  public Map<String, String> getAnnotations() {
    return null;
  }

  /**
   * If a batch is already open, it logs an error and asserts; with assertions disabled it
   * continues and clears the pending list, which drops changes queued so far.
   */
  public synchronized void beginBatchUpdate() {
    if (this.batchUpdate) {
      logger.error(MessageFormat.format("A batch update for device ''{0}''" +
          " is already in progress", this.sparseDevice.getDescriptor().getName()));
      assert false;
    }
    this.batchUpdate = true;
    this.changedProperties.clear();
  }

  /**
   * Called without a prior begin, it simply flushes whatever is pending.
   */
  public synchronized void endBatchUpdate() {
    this.batchUpdate = false;
    writeValuesToVDS();
  }

  /**
   * For example, begin, then writes of a and b, then end produces one remote call with [a, b];
   * without begin, each write is sent at once.
   */
  public synchronized void writeValueToVDS(DeviceProperty deviceProperty) {
    this.changedProperties.add(deviceProperty);
    if (batchUpdate) {
      return;
    }
    writeValuesToVDS();
  }

  private synchronized void writeValuesToVDS() {
    // An empty list makes no remote call.
    if (this.changedProperties.size() == 0) {
      return;
    }
    String sparseDeviceName = this.sparseDevice.getDescriptor().getName();
    try {
      VDSManager.instance().getVDSClient().setDeviceProperties(sparseDeviceName,
          this.changedProperties.toArray(new DeviceProperty[this.changedProperties.size()]));
    } catch (MLException e) {
      logger.error(MessageFormat.format("Failed to write properties for sparse device ''{0}''",
              sparseDeviceName), e);
    }
    // Because the list is cleared after a failure too, failed changes are not retried.
    this.changedProperties.clear();
  }

  public String getExportId() {
    // The export id equals the label, which is null here.
    return getLabel();
  }

  public ISrcGenType getSrcGenType() {
    return null;
  }
}
