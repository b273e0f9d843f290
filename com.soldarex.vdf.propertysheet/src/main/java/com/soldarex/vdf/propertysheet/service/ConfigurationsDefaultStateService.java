/*
 * Resets one configuration key of a sparse device to its default by sending a reset request over
 * that device's request-reply pipe. Failures are only logged, and change notifications are
 * ignored.
 */
package com.soldarex.vdf.propertysheet.service;

import com.soldarex.uidesigner.properties.ClientNotificationListener;
import com.soldarex.uidesigner.rcp.component.components.INodeType;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.service.impl.DefaultStateServiceImpl;
import com.soldarex.vdf.core.VDSManager;
import com.soldarex.vdf.core.comms.AMessagePipeRequestReply;
import com.soldarex.vdf.core.comms.MessageUtils;
import com.soldarex.vdf.core.comms.Timeout;
import com.soldarex.vdf.propertysheet.model.SparseDeviceNodeType;

import java.util.List;

import javax.inject.Inject;

import ml.sd.SparseDeviceRequests;
import ml.vds.VDSRequests;

import org.eclipse.fx.core.command.Command;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class ConfigurationsDefaultStateService extends DefaultStateServiceImpl implements ClientNotificationListener {

	@Inject
	@Log
	Logger logger;

	@Override
	public Command<Void> restoreDefaultState(IModelNode modelNode, IPropertyValue propertyValue) {

		// The request is built and sent each time the command runs, not when the command is
		// created.
		return Command.createCommand(params -> {

			INodeType nodeType = modelNode.getNodeType();
			// The assert only runs when assertions are enabled; otherwise a node of another type
			// fails at the cast below with a ClassCastException.
			assert (nodeType instanceof SparseDeviceNodeType);
			String deviceId = ((SparseDeviceNodeType) nodeType).getSparseDevice().getDescriptor().getName();

			AMessagePipeRequestReply requestReplyPipe = VDSManager.instance().getVDSClient()
					.getSparseDeviceRequestReply(deviceId);

			// The key is the last element of the property's id path, e.g. ["group", "rate"] gives
			// "rate". An empty id path makes get(-1) throw.
			String keyToReset = propertyValue.getNodeTypeProperty().getIdPath()
					.get(propertyValue.getNodeTypeProperty().getIdPath().size() - 1);
			SparseDeviceRequests.ResetDeviceConfiguration resetDeviceConfiguration = SparseDeviceRequests.ResetDeviceConfiguration.newBuilder()
					.addKeys(keyToReset).build();
			SparseDeviceRequests.ResetDeviceConfiguration.Reply.Builder reply = SparseDeviceRequests.ResetDeviceConfiguration.Reply.newBuilder();
			VDSRequests.Error.Builder error = VDSRequests.Error.newBuilder();
			// Waits up to one second for the reply. A failed send or an initialized error builder
			// is logged with the device name, nothing is thrown, and the command still returns
			// null.
			if (!MessageUtils.sendReceive(requestReplyPipe, resetDeviceConfiguration, reply, error,
					Timeout.seconds(1)) || error.isInitialized())
				logger.error(String.format("Failed to reset configuration properties to default values for device %s. [%s] ", deviceId, error.getMessage()));
			return null;
		});
	}

	/**
	 * Deliberately empty: changes to property values do not trigger any request here.
	 */
	@Override
	public void notifyChanged(List<IModelNode> modelNodes, IPropertyValue propertyValue, Object oldValue,
			Object newValue) {
	}

}
