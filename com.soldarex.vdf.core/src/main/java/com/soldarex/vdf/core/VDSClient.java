package com.soldarex.vdf.core;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.PrettyPrint;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.soldarex.vdf.core.comms.AMessage;
import com.soldarex.vdf.core.comms.AMessageContext;
import com.soldarex.vdf.core.comms.AMessageManager;
import com.soldarex.vdf.core.comms.AMessagePipeEventListener;
import com.soldarex.vdf.core.comms.AMessagePipeProvider;
import com.soldarex.vdf.core.comms.AMessagePipeRequestReply;
import com.soldarex.vdf.core.comms.EventMonitor;
import com.soldarex.vdf.core.comms.MessageAddress;
import com.soldarex.vdf.core.comms.MessageUtils;
import com.soldarex.vdf.core.comms.ServerDescriptor;
import com.soldarex.vdf.core.comms.ServerRegistry;
import com.soldarex.vdf.core.comms.Timeout;
import com.soldarex.vdf.core.model.ASparseDevice;
import com.soldarex.vdf.core.model.DeviceProperty;
import com.soldarex.vdf.core.model.EnumDeviceProperty;
import com.soldarex.vdf.core.model.PeripheralAction;
import com.soldarex.vdf.core.model.PeripheralActionCategory;
import com.soldarex.vdf.core.model.PeripheralActionModel;
import com.soldarex.vdf.core.model.PeripheralActionSet;
import com.soldarex.vdf.core.model.SparseDeviceDescriptor;
import com.soldarex.vdf.core.model.SparseDeviceType;
import com.soldarex.vdf.core.vdsIntf.ProcessIDList;
import com.soldarex.vdf.core.vdsIntf.ProcessNative;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;

import ml.cfg.ConfigurationSettings.ConfigurationProperty;
import ml.cfg.ConfigurationSettings.ConfigurationSetting;
import ml.cfg.ConfigurationSettings.Enumeration;
import ml.cfg.ConfigurationSettings.PropertyCategory;
import ml.cfg.ConfigurationSettings.Variant;
import ml.cfg.ConfigurationSettings.Variant.ValueCase;
import ml.ch.Channels;
import ml.ch.Channels.ChannelRole;
import ml.ch.Channels.NamedChannelData;
import ml.sd.Peripherals;
import ml.sd.Peripherals.GetControllerConfigurationManifests;
import ml.sd.Peripherals.GetPeripheralActionSets;
import ml.sd.SparseDeviceEvents;
import ml.sd.SparseDeviceRequests;
import ml.sd.SparseDeviceRequests.DeserializeDeviceConfiguration;
import ml.sd.SparseDeviceRequests.DeserializeMultiDeviceConfiguration;
import ml.sd.SparseDeviceRequests.DeviceConfigurationData;
import ml.sd.SparseDeviceRequests.GetDeviceProperties;
import ml.sd.SparseDeviceRequests.SerializeDeviceConfiguration;
import ml.sd.SparseDeviceRequests.SerializeMultiDeviceConfiguration;
import ml.vds.VDSEvents;
import ml.vds.VDSEvents.DeviceEvent;
import ml.vds.VDSRequests;
import ml.vds.VDSRequests.GetDeviceInfos;
import ml.vds.VDSRequests.GetLogParameters;
import ml.vds.VDSRequests.SetLogParameters;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

/**
 * Class to manage Virtual Device Server communication.
 */
public class VDSClient {

	private static Logger logger = LoggerCreator.createLogger(VDSClient.class);

	private MessageAddress address; // hmd's vds address info
	private AMessageContext serverContext;// hmd's vds address context
	private AMessagePipeRequestReply serverReqRep; // the req-rep pipe for vision device server
	private AMessagePipeEventListener serverEventListener; // the event listener pipe for server events
	private AMessagePipeEventListener serverDataEventListener; // the broadcast message listener pipe for server data events
	private Job eventMonitorJob;
	private int sessionCount = 1;
	private volatile int serverIteration = 1;

	// The event monitor's handlers and the callers' threads share these caches.
	private Map<String, AMessagePipeRequestReply> sparseDeviceRequestReplyPipes = Collections.synchronizedMap(new HashMap<String, AMessagePipeRequestReply>());
	private Map<String, SparseDevicePropertySchema> sparseDevicePropertySchemas = Collections.synchronizedMap(new HashMap<String, SparseDevicePropertySchema>());
	private Map<String, List<ConfigurationSetting>> sparseDeviceConfigurations = Collections.synchronizedMap(new HashMap<String, List<ConfigurationSetting>>());
	private Map<String, String> sparseDevicePredefinedConfigurationFiles = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * The session holding the runtime state this client works on.
	 */
	private VDSSession session;

	private boolean DEBUG = false;

	public VDSClient(MessageAddress address) {
		this.address = address;
		serverContext = AMessageManager.instance().getContext(address);
		serverReqRep = null;
		serverEventListener = null;
		serverDataEventListener = null;

		eventMonitorJob = new Job("VDS Event Monitor") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				// Each scheduled run renames its thread with the next session number, so thread
				// names show how often the monitor was restarted.
				Thread.currentThread().setName("VDS Event Monitor for session #" + sessionCount ++);

				// Returns at once when the job runs before a connection exists or after
				// markDisconnected cleared the listener.
				if (serverEventListener == null) {
					return Status.OK_STATUS;
				}

				EventMonitor eventMonitor = new EventMonitor(serverEventListener, null);

				// stops as soon as a reconnect happens, the listener is dropped or polling fails
				int myIteration = serverIteration;
				// The loop ends when a reconnect bumps serverIteration, when the listener is
				// dropped, or when polling fails; a 10 ms poll that consumes nothing keeps it
				// going, and a reconnect schedules a fresh job.
				while (myIteration == serverIteration && serverEventListener != null && eventMonitor.consumeEvents(Timeout.milliseconds(10))) {

					for (AMessage m : eventMonitor.takeAllEvents(null)) {
						handleEvent(m);
					}
					monitor.worked(1);

					if (monitor.isCanceled()) {
						return Status.OK_STATUS;
					}
				}

				return Status.OK_STATUS;
			}
		};

	}

	public void setSession(VDSSession session) {
		this.session = session;
		// Any change to a device's request-reply address disposes that device's old pipe and drops
		// its cached schema and configuration, so later calls rebuild them against the new
		// address.
		session.sparseDeviceRequestReplyAddressesProperty().addListener(new MapChangeListener<String, MessageAddress>() {
			@Override
			public void onChanged(Change<? extends String, ? extends MessageAddress> change) {

				String sdevName = change.getKey();

				AMessagePipeRequestReply pipe = sparseDeviceRequestReplyPipes.remove(sdevName);
				if (pipe != null) {
					pipe.getContext().getMessagePipeProvider().disposePipe(pipe);
				}

				// Recreates the pipe right away; this returns null and caches nothing when not
				// connected or when the new address is null.
				getSparseDeviceRequestReply(sdevName);
				sparseDevicePropertySchemas.remove(sdevName);
				sparseDeviceConfigurations.remove(sdevName);
			}
		});
		hookServerEventHandlers();
	}

	/**
	 * Find the ML Remote Server process for the HMD and check that its process is running.
	 * 
	 * @return the ServerDescriptor, or null if no server could be found.
	 */
	public ServerDescriptor getServerDescriptor() {

		// address is HMD's vds address
		ServerDescriptor desc = ServerRegistry.instance().findServer(address, 0, Timeout.seconds(5));
		// desc is server's address

		if (desc == null) {
			return null;
		}

		ProcessIDList pids = ProcessNative.findRunningProcesses(null);
		// Walks the running process list from the end; the descriptor counts only when its pid is
		// among them, so a stale registry entry for a dead process yields null.
		for (int i = (int) pids.size(); i-- > 0;) {
			if (pids.get(i) == desc.getPid()) {
				return desc;
			}
		}

		return null;
	}

	/**
	 * Check whether the VDS is running.
	 * 
	 * @return VDSState enum value.
	 */
	public VDSState checkServerState() {
		ServerDescriptor desc = getServerDescriptor();
		if (desc == null) {
			return VDSState.NOT_RUNNING;
		}

		// A server that is found but speaks an incompatible protocol is reported as INCOMPATIBLE
		// rather than NOT_RUNNING.
		if (!desc.isProtocolCompatible()) {
			logger.warning(String.format("Incompatible ML Remote Server version running (%d)", desc.getProtocolVersion()));
			return VDSState.INCOMPATIBLE;
		}

		return VDSState.RUNNING;
	}

	/**
	 * Get the AMessageContext we use to communicate with the VDS process.
	 * 
	 * @return null if the VDS process cannot be found.
	 */
	public synchronized AMessageContext getServerContext() {
		// The context is recreated lazily because markDisconnected sets it to null.
		if (serverContext == null) {
			serverContext = AMessageManager.instance().getContext(address);
		}
		return serverContext;
	}

	public synchronized AMessagePipeRequestReply getServerRequestReplyPipe() {
		// A pipe disposed underneath us triggers a full disconnect and returns null instead of
		// creating a new pipe in the same call; the next call creates one.
		if (serverReqRep != null && serverReqRep.isDisposed()) {
			markDisconnected();
			return null;
		}

		if (serverReqRep == null) {
			// The pipe identity includes serverIteration, so each connection gets its own
			// identity, for example "...:vdsClient.3" after two reconnects.
			serverReqRep = getServerContext().getMessagePipeProvider().getRequestReplyClient(address, getClass() + ":vdsClient." + Integer.toString(serverIteration));
		}
		return serverReqRep;
	}

	/**
	 * @return True if the client is actively connected to the VDS server.
	 */
	public boolean isConnected() {
		// Connection state is judged only by the event listener, which doConnect sets after the
		// server answers and markDisconnected clears.
		if (serverEventListener != null) {
			return true;
		}

		return false;
	}

	/**
	 * Connect to the Vision Device Server. If already connected, no action is taken.
	 * 
	 * @throws MLException
	 *             if connection failed.
	 */
	public void connect(Timeout timeout) throws MLException {
		if (isConnected()) {
			return;
		}

		doConnect(timeout);
	}

	/**
	 * Disconnect and then reconnect to Vision Device Server.
	 * 
	 * @throws MLException
	 *             if connection failed.
	 */
	public void reconnect(Timeout timeout) throws MLException {
		doConnect(timeout);
	}

	/**
	 * Establish a connection to the ML Remote Server, then schedule the job monitoring for server events.
	 * 
	 * @param timeout
	 *            the timeout to wait for the server and for all necessary messages to send. Can be null to get the default timeout.
	 * @throws MLException
	 *             if connection failed.
	 */
	protected void doConnect(Timeout timeout) throws MLException {
		// Drops all pipes and caches first, and bumps serverIteration so that the running event
		// monitor loop sees a different iteration and stops.
		markDisconnected();
		serverIteration++;// used to increment this number to retrieve new pipe for server data event and vds event

		AMessagePipeProvider prov = getServerContext().getMessagePipeProvider();

		// Timeout.getMs gives the wait budget for the server to appear; the loop polls every 100
		// ms until that deadline.
		long deadline = System.currentTimeMillis() + Timeout.getMs(timeout);
		
		while (true) {// loop until connect is established for vds

			ServerDescriptor desc = getServerDescriptor();
			if (desc != null) {// record server's vds address by now
				// We've got connection parameters, check if it's compatible.
				if (!desc.isProtocolCompatible()) {
					throw new MLException("An incompatible version of the Magic Leap Remote Server is running; validate your environment");
				}
				
				break;
			}
			
			if (System.currentTimeMillis() >= deadline) {
				throw new MLException("timed out waiting for Magic Leap Remote Server to start");
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new MLException("interrupted before connected to VDS");
			}
		}
		
		VDSRequests.GetServerEventAddress command = VDSRequests.GetServerEventAddress.newBuilder().build();
		VDSRequests.GetServerEventAddress.Reply.Builder reply = VDSRequests.GetServerEventAddress.Reply.newBuilder();
		// This request must succeed before anything else, since the event listener address comes
		// only from its reply.
		if (!sendReceiveServerRequest(command, reply, timeout)) {
			throw new MLException("failed to retrieve the server event address");
		}
		serverEventListener = prov.getEventListener(MessageAddress.fromString(reply.getAddress()));
		
		// wait for hello event
		serverEventListener.listenTo("ml.vds");
		
		// Waits up to the timeout for a HelloEvent, polling in 1 second slices; other event
		// types seen meanwhile are discarded.
		deadline = System.currentTimeMillis() + Timeout.getMs(timeout);
		while(true) {
			AMessage msg = serverEventListener.receiveNext(Timeout.seconds(1));
			if(msg == null) { // timed out
				if (System.currentTimeMillis() >= deadline) {
					markDisconnected();
					throw new MLException("timed out waiting for the Magic Leap Remote Server's hello event");
				}
				continue;
			}
			if(msg.getType().contains("HelloEvent")) {// found it					
				break;
			}
		}
		
		VDSRequests.GetServerDataEventBroadcastAddress dataAddressCommand = VDSRequests.GetServerDataEventBroadcastAddress.newBuilder().build();
		VDSRequests.GetServerDataEventBroadcastAddress.Reply.Builder dataAddressReply = VDSRequests.GetServerDataEventBroadcastAddress.Reply.newBuilder();								
		if (!sendReceiveServerRequest(dataAddressCommand, dataAddressReply, timeout)) {
			throw new MLException("failed to  retrieve the server data event address");
		}
		serverDataEventListener = prov.getEventListener(MessageAddress.fromString(dataAddressReply.getAddress()));
		// The data listener subscribes to "ml.ch" channel traffic, while the event listener
		// subscribes to "ml.vds" server events.
		serverDataEventListener.listenTo("ml.ch");
		
		// Reading then writing back the log parameters fills the session list from the server only
		// when that list is empty, and then pushes it to the server.
		setLogParameters(getLogParameters()); // just to ask server for all supported log parameters and attach it as a string property to session object

		// Gives a still-running monitor up to 1 second to notice the iteration change and exit
		// before it is scheduled again; a failed or interrupted wait is ignored.
		if (eventMonitorJob.getState() == Job.RUNNING) {
			try {
				eventMonitorJob.join(1000, new NullProgressMonitor());
			} catch (OperationCanceledException | InterruptedException ex) {
			}
		}

		eventMonitorJob.schedule();
	}

	/**
	 * Drop all pipes and cached sparse device data, and clean up the pipe provider.
	 */
	public synchronized void markDisconnected() {
		
		serverEventListener = null;
		serverDataEventListener = null;
		serverContext = null;
		serverReqRep = null;
		
		sparseDeviceRequestReplyPipes.clear();
		sparseDevicePropertySchemas.clear();
		sparseDeviceConfigurations.clear();
		
		// getServerContext recreates the context cleared just above, so cleanup runs on a fresh
		// context obtained from the manager for the same address.
		getServerContext().getMessagePipeProvider().cleanup();

	}

	/**
	 * Convenience method to invoke the correct sendReceive() method on the request-reply pipe.
	 * 
	 * @return true on success. Success means a proper reply message has been sent. Failure likely means the pipe is closed or broken.
	 */
	protected boolean sendReceiveServerRequest(MessageLite command, MessageLite.Builder reply, Timeout timeout) {
		return MessageUtils.sendReceive(getServerRequestReplyPipe(), command, reply, timeout);
	}

	/**
	 * Convenience method to invoke the correct sendReceive() method on the request-reply pipe.
	 * 
	 * @return true on success. Success means a proper reply message has been sent. Failure likely means the pipe is closed or broken.
	 */
	protected boolean sendReceiveServerRequest(MessageLite command, MessageLite.Builder reply, MessageLite.Builder replyError, Timeout timeout) {
		return MessageUtils.sendReceive(getServerRequestReplyPipe(), command, reply, replyError, timeout);
	}

	/**
	 * Convenience method to invoke sendReceive() on sparse devices.
	 * 
	 * @return true if reply successfully matches expected message type. False otherwise.
	 */
	protected boolean sendReceiveSparseDeviceRequest(String sdevName, MessageLite command, MessageLite.Builder reply, Timeout timeout) throws MLException {
		AMessagePipeRequestReply sdevReqRep = getSparseDeviceRequestReply(sdevName);
		if (sdevReqRep == null) {
			throw new MLException("failed to access sparse device: " + sdevName);
		}

		return MessageUtils.sendReceive(sdevReqRep, command, reply, timeout);
	}

	/**
	 * Convenience method to invoke sendReceive() on sparse devices with error.
	 * 
	 * @return true if reply successfully matches expected message type. False otherwise.
	 */
	protected boolean sendReceiveSparseDeviceRequest(String sdevName, MessageLite command, MessageLite.Builder reply, MessageLite.Builder replyError, Timeout timeout)
			throws MLException {
		AMessagePipeRequestReply sdevReqRep = getSparseDeviceRequestReply(sdevName);
		if (sdevReqRep == null) {
			throw new MLException("failed to access sparse device: " + sdevName);
		}

		return MessageUtils.sendReceive(sdevReqRep, command, reply, replyError, timeout);
	}

	/**
	 * Provide a freshly created IMessagePipeEventListener for the VDS server events.
	 * 
	 * @return null if not currently connected.
	 */
	public AMessagePipeEventListener newServerEventListener() {
		if (serverEventListener == null) {
			return null;
		}

		MessageAddress eventAddress = serverEventListener.getRemote();
		// Each call asks for a new listener on the same remote as the main event listener, using
		// an identity tied to the current serverIteration.
		AMessagePipeEventListener eventListener = serverContext.getMessagePipeProvider().getEventListener(eventAddress, getClass() + ":vdsEvents." + Integer.toString(serverIteration));
		eventListener.listenTo("ml.vds");

		return eventListener;
	}

	/**
	 * Provide a freshly created IMessagePipeEventListener for the VD data events.
	 * 
	 * @return null if not currently connected.
	 */
	public AMessagePipeEventListener newServerDataEventListener(String customPipeIdentity) {
		if (serverDataEventListener == null) {
			return null;
		}

		MessageAddress dataAddress = serverDataEventListener.getRemote();
		// A caller-supplied identity takes precedence; otherwise the identity is tied to the
		// current serverIteration.
		String id = (customPipeIdentity != null) ? customPipeIdentity : getClass() + ":vdsData." + Integer.toString(serverIteration);
		AMessagePipeEventListener eventListener = serverContext.getMessagePipeProvider().getEventListener(dataAddress,id);
		if(eventListener == null) { // failed to create one
			return null;
		}
		eventListener.listenTo("ml.ch");

		return eventListener;
	}

	/**
	 * Get the Vision Device Server's version number. Will not invoke connection.
	 * 
	 * @return the version number.
	 * @throws MLException
	 *             in case of failure
	 */
	public int getServerVersion() throws MLException {
		VDSRequests.GetVersion command = VDSRequests.GetVersion.newBuilder().build();
		VDSRequests.GetVersion.Reply.Builder reply = VDSRequests.GetVersion.Reply.newBuilder();
		if (!MessageUtils.sendReceive(getServerRequestReplyPipe(), command, reply, Timeout.seconds(5))) {
			throw new MLException("failed to fetch VDS version");
		}
		return reply.getVersion();
	}

	/**
	 * Kill the specified device application.
	 * 
	 * @param appLabel
	 *            User label of the application to be killed.
	 * @throws MLException
	 *             if sending message fails.
	 */
	public void killDeviceApplication(String appLabel,Timeout timeout) throws MLException {
		if (!isConnected()) {
			logger.warning("not killing " + appLabel + " since server is down");
			// When disconnected the application is only removed from the session list and no
			// request is sent.
			session.activeDeviceApplicationsProperty().remove(appLabel);
			return;
		}

		timeout = canonicalizeTimeout(timeout);
		VDSRequests.KillDeviceApplication command = VDSRequests.KillDeviceApplication.newBuilder().setApplication(appLabel).build();
		if (!sendReceiveServerRequest(command, VDSRequests.KillDeviceApplication.Reply.newBuilder(),timeout)) {
			throw new MLException(MessageFormat.format("failed to kill application \"{0}\". Probably the VD server is dead or the application is already dead.", appLabel));
		}
	}

	/**
	 * Retrieve the request-reply client MLMessagePipe instance for the given sparse device logical name.
	 * 
	 * @return null if the sparse device does not exist, or is already disconnected.
	 */
	public AMessagePipeRequestReply getSparseDeviceRequestReply(String sdevName) {
		if (!isConnected()) {
			return null;
		}

		AMessagePipeRequestReply reqrep = sparseDeviceRequestReplyPipes.get(sdevName);
		// A missing or disposed pipe is rebuilt from the session's cached address; with no cached
		// address the method returns null.
		if (reqrep == null || reqrep.isDisposed()) {
			MessageAddress addr = session.getSparseDeviceRequestReplyAddresses().get(sdevName);
			if (addr == null) {
				return null;
			}

			reqrep = getServerContext().getMessagePipeProvider().getRequestReplyClient(addr, getClass() + ":sparseDevice." + Integer.toString(serverIteration));
			sparseDeviceRequestReplyPipes.put(sdevName, reqrep);
		}

		return reqrep;
	}

	/**
	 * Retrieve device information for the given device.
	 * 
	 * @throw MLException if something went wrong.
	 */
	public VDSRequests.DeviceInfo getDeviceInfo(String deviceName, Timeout timeout) throws MLException {
		timeout = canonicalizeTimeout(timeout);
		VDSRequests.GetDeviceInfo command = VDSRequests.GetDeviceInfo.newBuilder().setDevice(deviceName).build();
		VDSRequests.GetDeviceInfo.Reply.Builder reply = VDSRequests.GetDeviceInfo.Reply.newBuilder();
		VDSRequests.GetDeviceInfo.Error.Builder error = VDSRequests.GetDeviceInfo.Error.newBuilder();
		if (!sendReceiveServerRequest(command, reply, error, timeout)) {
			throw new MLException("failed to send GetDeviceInfo command. Probably the VD server is dead.");
		}

		// An error reply is reported through the error builder; an initialized error means the
		// server refused the request even though the exchange succeeded.
		if (error.isInitialized()) {
			throw new MLException("error fetching device info for " + deviceName + ": " + error.getMessage());
		}

		return reply.getDevice();
	}

	/**
	 * Fetch the sparse device property schema, as a set of parameters unique to a device running a single application.
	 * 
	 * Includes "hidden" parameters. The results are appended to the given lists.
	 * 
	 * @param deviceName
	 *            the sparse device name
	 * @throws MLException
	 */
	private void doGetSparseDevicePropertySchema(String deviceName, Timeout timeout, List<ConfigurationProperty> properties, List<Enumeration> enums, List<PropertyCategory> prsCategories)
			throws MLException {
		timeout = canonicalizeTimeout(timeout);
		GetDeviceProperties command = GetDeviceProperties.newBuilder().build();
		GetDeviceProperties.Reply.Builder reply = GetDeviceProperties.Reply.newBuilder();
		if (!sendReceiveSparseDeviceRequest(deviceName, command, reply, timeout)) {
			throw new MLException("failed to send GetDeviceProperties command. Probably the VD server is dead.");
		}

		properties.addAll(reply.getPropertiesList());
		enums.addAll(reply.getEnumerationsList());
		prsCategories.addAll(reply.getCategoriesList());
	}

	/**
	 * Retrieve the sparse device property schema, as a set of parameters unique to a device running a single application.
	 * 
	 * Includes "hidden" parameters. The schema is cached per device.
	 * 
	 * @param sdevName
	 *            the sparse device name
	 * @return a copy of the requested schema. On error, returns an empty, uninitialized schema.
	 */

	public SparseDevicePropertySchema getSparseDevicePropertySchema(String sdevName) {
		if (!isConnected()) {
			return new SparseDevicePropertySchema();
		}
		
		// The schema is cached per device; failures are not cached, so the next call retries the
		// request.
		SparseDevicePropertySchema schema = sparseDevicePropertySchemas.get(sdevName);
		if (schema == null) {
			try {
				List<ConfigurationProperty> typesList = new ArrayList<ConfigurationProperty>();
				List<Enumeration> enumsList = new ArrayList<Enumeration>();
				List<PropertyCategory> categoryList = new ArrayList<PropertyCategory>();

				doGetSparseDevicePropertySchema(sdevName, null, typesList, enumsList, categoryList);

				schema = new SparseDevicePropertySchema();
				for (ConfigurationProperty type : typesList) {
					schema.getTypes().put(type.getName(), type);
				}

				for (Enumeration enm : enumsList) {
					schema.getEnums().put(enm.getName(), enm);
				}

				for (PropertyCategory cat : categoryList) {
					schema.getCategories().put(cat.getPath(), cat);
				}

				sparseDevicePropertySchemas.put(sdevName, schema);

			} catch (MLException e) {
				return new SparseDevicePropertySchema();
			}
		}

		// A copy is returned so callers cannot change the cached schema.
		return new SparseDevicePropertySchema(schema);
	}

	/**
	 * Call SparseDeviceRequests.GetDeviceConfiguration on the server and process the reply.
	 * 
	 * @throws MLException
	 *             if the server could not be reached, or returned an error response.
	 */
	public List<ConfigurationSetting> getDeviceConfigurations(String sdevName, Timeout timeout) throws MLException {
		// Configuration is cached per device and replaced by ConfigurationChangedEvent; the setter
		// and reset calls drop the cache before sending.
		List<ConfigurationSetting> settings = sparseDeviceConfigurations.get(sdevName);
		if (settings == null) {
			timeout = canonicalizeTimeout(timeout);

			SparseDeviceRequests.GetDeviceConfiguration command = SparseDeviceRequests.GetDeviceConfiguration.newBuilder().build();
			SparseDeviceRequests.GetDeviceConfiguration.Reply.Builder reply = SparseDeviceRequests.GetDeviceConfiguration.Reply.newBuilder();
			if (!sendReceiveSparseDeviceRequest(sdevName, command, reply, timeout)) {
				throw new MLException("failed to send GetDeviceConfiguration command. Probably the VD server is dead.");
			}

			settings = reply.getSettingsList();

			sparseDeviceConfigurations.put(sdevName, settings);
		}
		
		return settings;
	}

	/**
	 * Call SparseDeviceRequests.SetDeviceConfiguration on the server to apply a number of settings.
	 * 
	 * @throws MLException
	 *             if the server could not be reached, or returned an error response.
	 */
	public void setDeviceConfigurations(String sdevName, List<ConfigurationSetting> settings, Timeout timeout) throws MLException {
		// The cache is dropped before sending so a failed request does not leave a stale value
		// behind.
		sparseDeviceConfigurations.remove(sdevName);

		timeout = canonicalizeTimeout(timeout);

		SparseDeviceRequests.SetDeviceConfiguration command = SparseDeviceRequests.SetDeviceConfiguration.newBuilder().addAllSettings(settings).build();
		SparseDeviceRequests.SetDeviceConfiguration.Reply.Builder reply = SparseDeviceRequests.SetDeviceConfiguration.Reply.newBuilder();
		SparseDeviceRequests.SetDeviceConfiguration.Error.Builder error = SparseDeviceRequests.SetDeviceConfiguration.Error.newBuilder();
		if (!sendReceiveSparseDeviceRequest(sdevName, command, reply, error, timeout) || error.isInitialized()) {
			if (error.isInitialized()) {
				logger.error("failed to send configuration changes to " + sdevName + ": " + error.getMessage());
			}

			throw new MLException("failed to send SetDeviceConfiguration command. Probably the VD server is dead.");
		}
	}

	public List<DeviceProperty> getSparseDeviceProperties(String sdevName)  {
				
		List<DeviceProperty> result = new ArrayList<DeviceProperty>();	
		if (!isConnected()) { // if device connection is lost
			return result;
		} 
		
		List<ConfigurationSetting> configurationSettings;
		try {
			configurationSettings = getDeviceConfigurations(sdevName,null);
		} catch (MLException e) {
			return result; // return empty result for connection problems
		}
		
		SparseDevicePropertySchema schema = getSparseDevicePropertySchema(sdevName);
		Map<String, ConfigurationProperty> propertyTypes = schema.getTypes();
		Map<String, Enumeration> deviceEnums = schema.getEnums();		
		// Collectors.toMap throws IllegalStateException if the server returns two settings with
		// the same name.
		Map<String, ConfigurationSetting> configurationSettingsMap = configurationSettings.stream().collect(
				Collectors.toMap(ConfigurationSetting::getName, v -> v)			
				);
		
		// Every property of the schema is returned; a property with no current setting takes its
		// schema default.
		for (String propertyName: propertyTypes.keySet()) {
			ConfigurationProperty property = propertyTypes.get(propertyName);
			DeviceProperty deviceProperty;
			// A property whose type names an enumeration of the schema becomes an
			// EnumDeviceProperty.
			if(deviceEnums.containsKey(property.getType())) {
				deviceProperty = createEnumDeviceProperty(property, configurationSettingsMap.get(propertyName),deviceEnums.get(property.getType()));
			} else {
				deviceProperty = createDeviceProperty(property, configurationSettingsMap.get(propertyName));
			}
			result.add(deviceProperty);		
			
		}
		return result;
	}
	
	private DeviceProperty createDeviceProperty(ConfigurationProperty property, ConfigurationSetting configurationSetting) {
		if (configurationSetting != null) {
			return new DeviceProperty(configurationSetting);
		} 
		else {
			Variant defaultValue = property.getDefault();
			return new DeviceProperty(property.getName(), defaultValue.getValueCase(), DeviceProperty.getVariantValue(defaultValue));
		} 
	}
	
	private EnumDeviceProperty createEnumDeviceProperty(ConfigurationProperty property, ConfigurationSetting configurationSetting,Enumeration enumeration) {
		if (configurationSetting != null) {
			ValueCase valueCase = configurationSetting.getValue().getValueCase();
			Object variantValue = DeviceProperty.getVariantValue(configurationSetting.getValue());
			return new EnumDeviceProperty(configurationSetting.getName(),enumeration, valueCase, variantValue);
		} 
		else {
			Variant defaultValue = property.getDefault();
			return new EnumDeviceProperty(property.getName(),enumeration, defaultValue.getValueCase(), DeviceProperty.getVariantValue(defaultValue));
		} 
	}


	/**
	 * Call SparseDeviceRequests.ResetDeviceConfiguration on the server to reset a number of settings to their defaults.
	 * 
	 * @throws MLException
	 *             if the server could not be reached, or returned an error response.
	 */
	public void resetDeviceConfigurations(String sdevName, List<String> settingNames, Timeout timeout) throws MLException {
		doResetRemoveDeviceConfigurations(sdevName, settingNames, false, timeout);
	}

	/**
	 * Call SparseDeviceRequests.ResetDeviceConfiguration on the server to remove a number of settings.
	 * 
	 * @throws MLException
	 *             if the server could not be reached, or returned an error response.
	 */
	public void removeDeviceConfigurations(String sdevName, List<String> settingNames, Timeout timeout) throws MLException {
		doResetRemoveDeviceConfigurations(sdevName, settingNames, true, timeout);
	}

	private void doResetRemoveDeviceConfigurations(String sdevName, List<String> settingNames, boolean remove, Timeout timeout) throws MLException {
		sparseDeviceConfigurations.remove(sdevName);

		timeout = canonicalizeTimeout(timeout);

		SparseDeviceRequests.ResetDeviceConfiguration command = SparseDeviceRequests.ResetDeviceConfiguration.newBuilder().addAllKeys(settingNames).setForceRemove(remove).build();
		SparseDeviceRequests.ResetDeviceConfiguration.Reply.Builder reply = SparseDeviceRequests.ResetDeviceConfiguration.Reply.newBuilder();
		SparseDeviceRequests.ResetDeviceConfiguration.Error.Builder error = SparseDeviceRequests.ResetDeviceConfiguration.Error.newBuilder();
		if (!sendReceiveSparseDeviceRequest(sdevName, command, reply, error, timeout) || error.isInitialized()) {
			if (error.isInitialized()) {
				logger.error("failed to reset configuration changes to " + sdevName + ": " + error.getMessage());
			}

			throw new MLException("failed to send ResetDeviceConfiguration command. Probably the VD server is dead.");
		}
	}

	/**
	 * Converts serialized JSON device configuration data into configuration settings.
	 * 
	 * @param sdName
	 *            sparse device name.
	 * @param jsonStr
	 *            The JSON string with serialized device configuration data.
	 * @return The list of ConfigurationSetting messages.
	 * @throws MLException
	 */
	public List<ConfigurationSetting> deserializeDeviceConfiguration(String sdName, String jsonStr) throws MLException {
		SparseDeviceRequests.DeserializeDeviceConfiguration cmd = SparseDeviceRequests.DeserializeDeviceConfiguration.newBuilder().setJsonData(jsonStr).build();

		AMessagePipeRequestReply pipe = getSparseDeviceRequestReply(sdName);
		if (pipe == null) {
			throw new MLException("No pipe is found for sparse device \"" + sdName + "\"");
		}

		DeserializeDeviceConfiguration.Reply.Builder reply = DeserializeDeviceConfiguration.Reply.newBuilder();
		VDSRequests.Error.Builder error = VDSRequests.Error.newBuilder();

		if (!MessageUtils.sendReceive(pipe, cmd, reply, error, Timeout.typical())) {
			String msg = "Failed to send DeserializeDeviceConfiguration command for \"" + sdName + "\" to server. It's likely because the connection is lost.";
			throw new MLException(msg);
		} else if (error.isInitialized()) {
			String msg = "DeserializeDeviceConfiguration for \"" + sdName + "\" failed. \nReason: " + error.getMessage();
			throw new MLException(msg);
		}

		return reply.getSettingsList();
	}

	/**
	 * Converts device configuration into serialized JSON data.
	 * 
	 * @param sdName
	 *            sparse device name.
	 * @param settings
	 *            The list of setting to be saved in serialized JSON.
	 * 
	 * @return the serialized JSON string with serialized device configuration data.
	 * @throws MLException
	 */
	public String serializeDeviceConfiguration(String sdName, List<ConfigurationSetting> settings) throws MLException {
		// The device label comes from the session's device list; if the device is not there, the
		// name is sent as the label.
		Optional<String> sdLabel = session.getSparseDevices().stream().filter(d -> sdName.equals(d.getDescriptor().getName())).findFirst().map(sparseDevice -> {
			return sparseDevice.getDescriptor().getLabel();
		});

		SparseDeviceRequests.SerializeDeviceConfiguration cmd = SparseDeviceRequests.SerializeDeviceConfiguration.newBuilder() //
				.setDeviceName(sdName) //
				.setDeviceLabel(sdLabel.orElse(sdName)) //
				.addAllSettings(settings) //
				.build();

		AMessagePipeRequestReply pipe = getSparseDeviceRequestReply(sdName);
		if (pipe == null) {
			throw new MLException("No pipe is found for sparse device \"" + sdName + "\"");
		}

		SerializeDeviceConfiguration.Reply.Builder reply = SerializeDeviceConfiguration.Reply.newBuilder();

		if (!MessageUtils.sendReceive(pipe, cmd, reply, Timeout.typical())) {
			String msg = "SerializeDeviceConfiguration for \"" + sdName + "\" failed.";
			throw new MLException(msg);
		}

		return reply.getJsonData();
	}

	/*
	 * Converts serialized JSON data of multiple devices into device configuration data.
	 * 
	 * @param jsonStr The JSON string with multiple serialized device settings data.
	 * 
	 * @return The list of DeviceConfigurationData messages.
	 * 
	 * @throws MLException
	 */
	public List<DeviceConfigurationData> deserializeMultiDeviceConfiguration(String jsonStr) throws MLException {
		// Multi-device requests are always sent through the peripheral sparse device pipe.
		String sdName = "PeripheralKeyMouseSparseDevice";

		SparseDeviceRequests.DeserializeMultiDeviceConfiguration cmd = SparseDeviceRequests.DeserializeMultiDeviceConfiguration.newBuilder().setJsonData(jsonStr).build();

		AMessagePipeRequestReply pipe = getSparseDeviceRequestReply(sdName);
		if (pipe == null) {
			throw new MLException("No pipe is found for sparse device \"" + sdName + "\"");
		}

		DeserializeMultiDeviceConfiguration.Reply.Builder reply = DeserializeMultiDeviceConfiguration.Reply.newBuilder();
		VDSRequests.Error.Builder error = VDSRequests.Error.newBuilder();

		if (!MessageUtils.sendReceive(pipe, cmd, reply, error, Timeout.typical())) {
			String msg = "Failed to send DeserializeMultiDeviceConfiguration command for \"" + sdName + "\" to server. It's likely because the connection is lost.";
			throw new MLException(msg);
		} else if (error.isInitialized()) {
			String msg = "DeserializeMultiDeviceConfiguration for \"" + sdName + "\" failed. \nReason: " + error.getMessage();
			throw new MLException(msg);
		}

		return reply.getDevicesList();
	}

	/*
	 * Converts device configuration into serialized JSON data.
	 * 
	 * @param devices The device configuration to be saved in serialized JSON.
	 * 
	 * @return the serialized JSON string with serialized device configuration data.
	 * 
	 * @throws MLException
	 */
	public String serializeMultiDeviceConfiguration(List<DeviceConfigurationData> devices) throws MLException {
		String sdName = "PeripheralKeyMouseSparseDevice";

		SparseDeviceRequests.SerializeMultiDeviceConfiguration cmd = SparseDeviceRequests.SerializeMultiDeviceConfiguration.newBuilder().addAllDevices(devices).build();

		AMessagePipeRequestReply pipe = getSparseDeviceRequestReply(sdName);
		if (pipe == null) {
			throw new MLException("No pipe is found for sparse device \"" + sdName + "\"");
		}

		SerializeMultiDeviceConfiguration.Reply.Builder reply = SerializeMultiDeviceConfiguration.Reply.newBuilder();

		if (!MessageUtils.sendReceive(pipe, cmd, reply, Timeout.typical())) {
			String msg = "SerializeMultiDeviceConfiguration for \"" + sdName + "\" failed.";
			throw new MLException(msg);
		}

		return reply.getJsonData();
	}

	/**
	 * Get the predefined controller configuration files for all supported controllers.
	 * 
	 * @return a map of predefined controller configuration files. The key is the controller label; the value is file paths.
	 *         <p>
	 *         Return null on error.
	 * 
	 * @throws MLException
	 */
	public final Map<String, String> getPredefinedConfigurationFiles() throws MLException {
		// The manifest map is fetched once and reused until the peripheral device is initialized
		// again, which clears it; an empty reply is fetched again on every call.
		if (sparseDevicePredefinedConfigurationFiles.isEmpty()) {
			AMessagePipeRequestReply requestReplyClient = VDSManager.instance().getVDSClient().getSparseDeviceRequestReply("PeripheralKeyMouseSparseDevice");
			if (requestReplyClient == null) {
				return null;
			}

			Peripherals.GetControllerConfigurationManifests getControllerConfigurationManifests = GetControllerConfigurationManifests.newBuilder().build();
			GetControllerConfigurationManifests.Reply.Builder configurationManifestsReplyBuilder = GetControllerConfigurationManifests.Reply.newBuilder();
			VDSRequests.Error.Builder error = VDSRequests.Error.newBuilder();
			if (!MessageUtils.sendReceive(requestReplyClient, getControllerConfigurationManifests, configurationManifestsReplyBuilder, error, Timeout.seconds(10))) {
				return null;
			}

			for (Peripherals.ControllerConfigurationPair configurationPair : configurationManifestsReplyBuilder.getConfigurationPairsList()) {
				String deviceLabel = configurationPair.getDeviceLabel();
				// Manifest paths in the reply are relative and are resolved against the VD data
				// path.
				String manifestPath = VDSManager.instance().getVdDataPath().append(configurationPair.getManifestPath()).toOSString();
				sparseDevicePredefinedConfigurationFiles.put(deviceLabel, manifestPath);
			}
		}

		// Callers get a read-only view of the cache, so later refills show through it.
		return Collections.unmodifiableMap(sparseDevicePredefinedConfigurationFiles);
	}

	/**
	 * Set the current value of the list of device properties
	 * 
	 * @param sparseDeviceName
	 * @param props
	 *            - the list of device properties
	 * @throws MLException
	 */
	public void setDeviceProperties(String sparseDeviceName, DeviceProperty[] props) throws MLException {
		ArrayList<ConfigurationSetting> settings = new ArrayList<ConfigurationSetting>();
		for (DeviceProperty dp : props) {
			settings.add(dp.toProtoBufConfigurationSetting());
		}
		setDeviceConfigurations(sparseDeviceName, settings, null);
	}

	/**
	 * Timeout.typical() if null. Otherwise sets timedOut to false.
	 */
	private Timeout canonicalizeTimeout(Timeout timeout) {
		if (timeout == null) {
			timeout = Timeout.typical();
		}
		// The timedOut flag is reset so that isTimedOut after the call reflects only this request;
		// the same Timeout object passed in is changed.
		timeout.setTimedOut(false);
		return timeout;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// event processing

	private void hookServerEventHandlers() {
		session.addServerEventHandler(VDSEvents.HelloEvent.class, (event) -> {
			// Nothing to do.
		});

		session.addServerEventHandler(VDSEvents.ServerStoppingEvent.class, (event) -> {
			// Figure out the VDS server status
			VDSManager.instance().refreshVDServerStatus();
		});

		session.addServerEventHandler(VDSEvents.DeviceRegisteredEvent.class, (event) -> {
			// Register the device in our cache
			VDSRequests.DeviceInfo sdInfo = getDeviceInfo(event.getDevice(), null);
			boolean listed = session.findSparseDeviceByName(event.getDevice()) != null;
			session.addSparseDevice(sdInfo);

			// Drop whatever address is cached for a device not listed yet; one that
			// refreshSparseDevices listed keeps the address it fetched, and its pipe.
			if (!listed)
				session.getSparseDeviceRequestReplyAddresses().remove(event.getDevice());
		});

		session.addServerEventHandler(VDSEvents.ApplicationStartedEvent.class, (event) -> {
			// Register the application
			session.addActiveApplication(event.getApplicationLabel(), event.getApplicationName());
		});

		session.addServerEventHandler(VDSEvents.ApplicationStoppedEvent.class, (event) -> {
			// Drop the application
			session.removeActiveApplication(event.getApplicationLabel());
		});

		session.addServerEventHandler(VDSEvents.DeviceInitializedEvent.class, (event) -> {
			// Clear any cached schema in order to fetch very latest
			String sdevName = event.getDevice();
			// When the peripherals device is initialized, clear the predefined controller configuration files to re-fetch them
			if (sdevName.equals("PeripheralKeyMouseSparseDevice")) {
				sparseDevicePredefinedConfigurationFiles.clear();
			}
			sparseDevicePropertySchemas.remove(sdevName);

			// Cache the pipe address for the device
			getSparseDeviceRequestReplyAddress(sdevName);

			try {
				restoreSparseDeviceProperties(sdevName);
			} catch (MLException e) {
				logger.warning("Failed to restore properties for sparse device \"" + sdevName + "\"", e);
			}
		});

		session.addServerEventHandler(VDSEvents.DeviceUnregisteredEvent.class, (event) -> {
			// Remove the device from our data model
			session.removeSparseDevice(event.getDevice());

			// Drop any cached data related to that device
			session.getSparseDeviceRequestReplyAddresses().remove(event.getDevice());
		});

		session.addSparseDeviceEventHandler(SparseDeviceEvents.ConfigurationChangedEvent.class, (sdevName, event) -> {
			sparseDeviceConfigurations.put(sdevName, event.getSettingsList());
		});

		session.addServerEventHandler(VDSEvents.ChannelMappingChangedEvent.class, (event) -> {

			String channel = event.getChannel();

			for (String sdevName : event.getOldDevicesList()) {
				if (DEBUG) {
					System.out.println("\t----Unmapped: " + sdevName + " -> " + channel);
				}
				session.removeMappedProducerChannel(sdevName, channel);
			}

			for (String sdevName : event.getNewDevicesList()) {
				if (DEBUG) {
					System.out.println("\t----Mapped: " + sdevName + " -> " + channel);
				}
				session.addMappedProducerChannel(sdevName, channel);
			}

		});

		session.addServerEventHandler(VDSEvents.ChannelRegisteredEvent.class, (event) -> {
			session.addSparseDeviceChannel(event.getDevice(), event.getChannel(), event.getRole() == ChannelRole.Producer);
		});

		session.addServerEventHandler(VDSEvents.ChannelUnregisteredEvent.class, (event) -> {
			session.removeSparseDeviceChannel(event.getDevice(), event.getChannel(), event.getRole() == ChannelRole.Producer);
		});

		// Capture DeviceEvent
		session.addServerEventHandler(VDSEvents.DeviceEvent.class, (event) -> {
			handleSparseDeviceEvent(event);
		});

	}

	/**
	 * Handle events received on server event listener.
	 * 
	 * Synchronously dispatch any event from the provided message to registered event handlers.
	 */
	private <MessageType extends MessageLite, MessageBuilderType extends MessageLite.Builder> void handleEvent(AMessage m) {

		// Events with no registered handler are only logged.
		VDServerEventHandlerRegistration[] serverEventHandlers = session.getServerEventHandlers(m.getType());
		if (serverEventHandlers == null || serverEventHandlers.length == 0) {
			logger.info("--- Event ignored: " + m.getType());
			return;
		}

		if (DEBUG) {
			logger.info("--- Event received: " + m.getType());
		}

		// A context cleared by markDisconnected means the event belongs to a dropped connection
		// and is not decoded.
		if (serverContext == null) {
			if (DEBUG) {
				logger.warning("--- Server context dead, ignoring!");
			}
			return;
		}

		// The first registration's event class is used to decode the message for all handlers.
		@SuppressWarnings("unchecked")
		MessageBuilderType builder = (MessageBuilderType) createMessageBuilder(serverEventHandlers[0].eventClass);
		if (builder == null) {
			return;
		}

		// Decode message
		boolean succeed = serverContext.decodeMessage(m, builder);
		// The decode result is checked only when assertions are enabled; otherwise a failed decode
		// still builds and dispatches the message.
		assert(succeed);
		@SuppressWarnings("unchecked")
		MessageType message = (MessageType) builder.build();

		for (@SuppressWarnings("unchecked")
		VDServerEventHandlerRegistration<MessageType> reg : serverEventHandlers) {
			// Each handler is isolated, so one throwing handler does not stop the rest.
			try {
				reg.handler.run(message);
			} catch (Throwable e) {
				logger.error("failed to handle event: " + m.getType(), e);
			}
		}
	}

	/**
	 * Handle device events received on server event listener.
	 * 
	 * Synchronously dispatch any event from the provided message to registered sparse device event handlers.
	 */
	@SuppressWarnings("unchecked")
	private <MessageType extends MessageLite, MessageBuilderType extends MessageLite.Builder> void handleSparseDeviceEvent(DeviceEvent event) throws MLException {

		VDSparseDeviceEventHandlerRegistration[] sdHandlers = session.getSparseDeviceEventHandlers(event.getDeviceEventType());

		if (sdHandlers == null || sdHandlers.length == 0) {
			logger.info("--- Device event ignored: " + event.getDeviceEventType());
			return;
		}

		Class<MessageType> sdEventClass = sdHandlers[0].eventClass;
		MessageBuilderType sdEventBuilder = createMessageBuilder(sdEventClass);

		try {
			// The inner payload is decoded before the context check, so a malformed payload throws
			// even on a dropped connection.
			sdEventBuilder.mergeFrom(event.getDeviceEventSerialized());
		} catch (InvalidProtocolBufferException ex) {
			throw new MLException("failed to decode message for " + sdEventClass + ": " + MessageUtils.hexDump(event.getDeviceEventSerialized()));
		}

		if (DEBUG) {
			logger.info("--- Sparse device event received: " + event.getDeviceEventType());
		}

		if (serverContext == null) {
			if (DEBUG) {
				logger.warning("--- Server context dead, ignoring!");
			}
			return;
		}

		MessageType sdEvent = (MessageType) sdEventBuilder.build();
		for (VDSparseDeviceEventHandlerRegistration<MessageType> reg : sdHandlers) {
			try {
				reg.handler.run(event.getDevice(), sdEvent);
			} catch (Throwable e) {
				logger.error("failed to handle sparse device event: " + event.getDeviceEventType(), e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private <MessageType extends MessageLite, MessageBuilderType extends MessageLite.Builder> MessageBuilderType createMessageBuilder(Class<MessageType> messageClass) {

		try {
			Method newBuilderMethod = messageClass.getDeclaredMethod("newBuilder");
			return (MessageBuilderType) newBuilderMethod.invoke(null);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			logger.error("failed to create message builder for " + messageClass, e);
			return null;
		}
	}

	private void restoreSparseDeviceProperties(String sdevName) throws MLException {

		List<ConfigurationSetting> settings = AppDataStorage.instance().loadDeviceConfiguration(sdevName);
		if (settings != null) {
			Optional<ASparseDevice> device = session.getSparseDevices().stream().filter(d -> sdevName.equals(d.getDescriptor().getName())).findFirst();
			// Peripheral devices restore all stored settings; other devices keep only settings the
			// schema marks as user visible, and a setting missing from the schema is dropped.
			boolean preserveHidden = device.isPresent() && device.get().getDescriptor().getType() == SparseDeviceType.Peripheral;
			if (!preserveHidden) {
				SparseDevicePropertySchema schema = getSparseDevicePropertySchema(sdevName);
				Map<String, ConfigurationProperty> configProps = schema.getTypes();
				settings = settings.stream().filter(s -> {
					ConfigurationProperty prop = configProps.get(s.getName());
					if (prop != null && prop.getUserVisible()) {
						return true;
					}

					return false;
				}).collect(Collectors.toList());
			}

			// Sending the settings also drops the cached configuration for the device.
			setDeviceConfigurations(sdevName, settings, null);
		}
	}

	/**
	 * Loads settings from JSON data file.
	 * 
	 * @param sdevName
	 *            sparse device name.
	 * @param filePath
	 *            The JSON file path.
	 * @return The list of loaded ConfigurationSetting messages.
	 * @throws MLException
	 */
	public List<ConfigurationSetting> loadDeviceConfigurationFile(String sdevName, String filePath) throws MLException {
		List<ConfigurationSetting> settings = null;
		// A null path returns null without reading anything.
		if (filePath != null) {
			String jsonStr;
			try {
				jsonStr = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new MLException("Failed to read file: " + filePath, e);
			}

			settings = deserializeDeviceConfiguration(sdevName, jsonStr);
		}
		return settings;
	}

	/**
	 * Saves device settings into a JSON file.
	 * 
	 * @param sdevName
	 *            sparse device name.
	 * @param filePath
	 *            The JSON file path.
	 * @throws MLException
	 */
	public void saveDeviceConfigurationFile(String sdevName, String filePath) throws MLException {
		if (!isConnected()) {
			throw new MLException("Connection to ML Remote Server was lost.");
		}

		List<ConfigurationSetting> settings = getDeviceConfigurations(sdevName, Timeout.typical());
		String jsonStr = serializeDeviceConfiguration(sdevName, settings);
		try (PrintWriter out = new PrintWriter(filePath, "UTF-8")) {
			// The server JSON is parsed and rewritten with 2-space indentation.
			Json.parse(jsonStr).writeTo(out, PrettyPrint.indentWithSpaces(2));
		} catch (IOException e) {
			throw new MLException("Failed to write to file: " + filePath, e);
		}
	}

	/**
	 * Ask Vision Device Server to resend the latest channel data of all producer channels.
	 * 
	 * @param timeout
	 *            null for default timeout. Set timeout.timedOut to false before use.
	 * @throws MLException
	 *             A proper reply was not received.
	 */
	public void resendLatestProducerChannelData(Timeout timeout) throws MLException {
		timeout = canonicalizeTimeout(timeout);
		VDSRequests.ResendLatestChannelData command = VDSRequests.ResendLatestChannelData.newBuilder().build();
		if (!sendReceiveServerRequest(command, VDSRequests.ResendLatestChannelData.Reply.newBuilder(), timeout)) {
			throw new MLException("failed to ask VD server to ResendLatestChannelData. Probably the VD server is dead or the application is already dead.");
		}
	}

	/**
	 * Ask Vision Device Server to send the absolute channel data.
	 * 
	 * @param channel
	 *            The channel to send the absolute channel data.
	 * @param timeout
	 *            null for default timeout. Set timeout.timedOut to false before use.
	 * @throws MLException
	 *             A proper reply was not received.
	 */
	public VDSRequests.GetAbsoluteChannelData.Reply.Builder getAbsoluteChannelData(String channel, Timeout timeout) throws MLException {
		timeout = canonicalizeTimeout(timeout);

		VDSRequests.GetAbsoluteChannelData command = VDSRequests.GetAbsoluteChannelData.newBuilder().setChannel(channel).build();
		VDSRequests.GetAbsoluteChannelData.Reply.Builder reply = VDSRequests.GetAbsoluteChannelData.Reply.newBuilder();
		if (!sendReceiveServerRequest(command, reply, timeout)) {
			throw new MLException("failed to ask VD server to GetAbsoluteChannelData. Probably the VD server is dead or the application is already dead.");
		}
		return reply;
	}

	/**
	 * Get the request-reply address for the device.
	 * 
	 * @param device
	 *            the device for which to retrieve the request-reply address.
	 * @return null if no address is available (yet?).
	 */
	public MessageAddress getSparseDeviceRequestReplyAddress(String device) {
		MessageAddress address = session.getSparseDeviceRequestReplyAddresses().get(device);
		if (address == null) {
			VDSRequests.GetDeviceRequestReplyAddress command = VDSRequests.GetDeviceRequestReplyAddress.newBuilder().setForServer(false).setDevice(device).build();
			VDSRequests.GetDeviceRequestReplyAddress.Reply.Builder reply = VDSRequests.GetDeviceRequestReplyAddress.Reply.newBuilder();
			VDSRequests.Error.Builder error = VDSRequests.Error.newBuilder();
			Timeout timeout = Timeout.seconds(5);
			AMessagePipeRequestReply reqRep = getServerRequestReplyPipe();
			// Failure covers a failed exchange, an incomplete reply or an error reply; in all
			// three cases the address stays null.
			if (!MessageUtils.sendReceive(reqRep, command, reply, error, timeout) || !reply.isInitialized() || error.isInitialized()) {
				if (timeout.isTimedOut()) {
					logger.warning("Timed out to fetch sparse device address for " + device);
				} else {
					logger.error("Failed to find sparse device address for " + device + (error.isInitialized() ? ":\n" + error.getMessage() : ""));
				}
			} else {
				address = MessageAddress.fromString(reply.getAddress());
			}

			// A null address is stored too, which makes later calls query the server again and
			// fires the map listener every time.
			session.getSparseDeviceRequestReplyAddresses().put(device, address);
		}

		return address;
	}

	/**
	 * Send a SetAbsoluteChannelData request to Vision Device Server to set the absolute channel data.
	 * 
	 * @param channelName
	 *            - the absolute channel name
	 * @param event
	 *            - the message to be sent
	 * @param timeout
	 *            null for default timeout.
	 * 
	 * @return true if succeed to send message
	 */
	public boolean setAbsoluteChannelData(String channelName, MessageLite event, Timeout timeout) {

		timeout = canonicalizeTimeout(timeout);

		NamedChannelData namedChannelData = Channels.NamedChannelData.newBuilder().setChannel(channelName).setDataType(MessageUtils.classNameToProtobufTypeName(event)).setDataSerialized(event.toByteString()).build();

		VDSRequests.SetAbsoluteChannelData command = VDSRequests.SetAbsoluteChannelData.newBuilder().setData(namedChannelData).build();
		VDSRequests.SetAbsoluteChannelData.Reply.Builder reply = VDSRequests.SetAbsoluteChannelData.Reply.newBuilder();
		VDSRequests.SetAbsoluteChannelData.Error.Builder error = VDSRequests.SetAbsoluteChannelData.Error.newBuilder();

		if (!sendReceiveServerRequest(command, reply, error, timeout) || error.isInitialized()) {
			if (error.isInitialized()) {
				logger.error(error.getMessage());
			} else if (timeout.isTimedOut()) {
				logger.warning("timed out to send SetAbsoluteChannelData.");
			} else {
				logger.error("failed to send SetAbsoluteChannelData command. Probably the VD server is dead.");
			}

			return false;
		}

		return true;
	}

	/**
	 * Resets the current absolute channel data to default.
	 * 
	 * @param channelName
	 *            - the absolute channel name
	 * @param timeout
	 *            null for default timeout.
	 * 
	 * @return true if succeed to send the reset message
	 */
	public boolean resetAbsoluteChannelData(String channelName, Timeout timeout) {

		timeout = canonicalizeTimeout(timeout);

		VDSRequests.ResetAbsoluteChannelData command = VDSRequests.ResetAbsoluteChannelData.newBuilder().setChannel(channelName).build();
		VDSRequests.ResetAbsoluteChannelData.Reply.Builder reply = VDSRequests.ResetAbsoluteChannelData.Reply.newBuilder();
		VDSRequests.ResetAbsoluteChannelData.Error.Builder error = VDSRequests.ResetAbsoluteChannelData.Error.newBuilder();

		if (!sendReceiveServerRequest(command, reply, error, timeout) || error.isInitialized()) {
			if (error.isInitialized()) {
				logger.error(error.getMessage());
			} else if (timeout.isTimedOut()) {
				logger.warning("timed out to send ResetAbsoluteChannelData.");
			} else {
				logger.error("failed to send ResetAbsoluteChannelData command. Probably the VD server is dead.");
			}

			return false;
		}

		return true;
	}

	/**
	 * Get the loggable parameters, i.e. what part of what subsystem to log 
	 * @return loggable parameters as a list of strings, like (VD/SUBSYSTEM/ITEM, see protocol
	 * definition for details)
	 */
	public List<String> getLogParameters() {

		ObservableList<String> logParams = session.getLogParametersProperty().get();
		// Only asks the server when it is running and the session list is still empty, so the list
		// is filled once per session.
		if ((checkServerState() == VDSState.RUNNING) && (logParams.isEmpty())) {
			GetLogParameters command = GetLogParameters.newBuilder().build();
			GetLogParameters.Reply.Builder reply = GetLogParameters.Reply.newBuilder();
			if (sendReceiveServerRequest(command, reply, Timeout.typical())) {
				logParams.addAll(reply.getParametersList());
			}
		}

		return new ArrayList<>(logParams);
	}

	/**
	 * Set the exact list of loggable parameters on the server. 
	 * 	
	 * @param logParameters the list of loggable parameters as a list of strings, like (VD/SUBSYSTEM/ITEM, see protocol
	 * definition for details)
	 * @return true if set command succeeded
	 */
	public boolean setLogParameters(List<String> logParameters) {

		ObservableList<String> logParams = session.getLogParametersProperty().get();
		// The session list is updated even when the server is down or the request fails.
		logParams.clear();
		logParams.addAll(logParameters);

		if (checkServerState() == VDSState.RUNNING) {
			SetLogParameters command = SetLogParameters.newBuilder().addAllParameters(logParams).build();
			SetLogParameters.Reply.Builder reply = SetLogParameters.Reply.newBuilder();
			if (!sendReceiveServerRequest(command, reply, Timeout.typical())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Retrieve Action Mapping model.
	 * @param sdevName  sparse device name
	 * @param forNewUi  whether it's called by the new UI
	 * @return the action model
	 * @throws MLException
	 */
	public PeripheralActionModel getPeripheralActionModel(String sdevName, boolean forNewUi) throws MLException {
		AMessagePipeRequestReply requestReplyClient = VDSManager.instance().getVDSClient().getSparseDeviceRequestReply(sdevName);
		if (requestReplyClient == null) {
			return null;
		}

		// get all action sets
		Peripherals.GetPeripheralActionSets actionsCommand = GetPeripheralActionSets.newBuilder().build();
		GetPeripheralActionSets.Reply.Builder actionsReplyBuilder = GetPeripheralActionSets.Reply.newBuilder();

		VDSRequests.Error.Builder error = VDSRequests.Error.newBuilder();
		if (!MessageUtils.sendReceive(requestReplyClient, actionsCommand, actionsReplyBuilder, error, Timeout.seconds(10))) {
			return null;
		}

		// get all properties
		SparseDeviceRequests.GetDeviceProperties propsCommand = SparseDeviceRequests.GetDeviceProperties.newBuilder().build();
		SparseDeviceRequests.GetDeviceProperties.Reply.Builder propsReplyBuilder = SparseDeviceRequests.GetDeviceProperties.Reply.newBuilder();

		error = VDSRequests.Error.newBuilder();
		if (!MessageUtils.sendReceive(requestReplyClient, propsCommand, propsReplyBuilder, error, Timeout.seconds(10))) {
			return null;
		}

		Map<String, ConfigurationProperty> properties = new HashMap<>();
		for (ConfigurationProperty property : propsReplyBuilder.getPropertiesList()) {
			properties.put(property.getName(), property);
		}

		PeripheralActionModel model = new PeripheralActionModel();

		Map<String, PeripheralActionCategory> actCategories = new HashMap<>();
		for (PropertyCategory category : propsReplyBuilder.getCategoriesList()) {
			if (category.getPath().startsWith("PeripheralActions-")) {
				String categoryPath = category.getPath();

				// Outside the new UI, only top-level categories are kept
				if (!forNewUi && categoryPath.indexOf('/') > 0) {
					continue;
				}

				PeripheralActionCategory actCat = new PeripheralActionCategory(categoryPath, category.getLabel());

				// Duplicate category paths are added to the model only once.
				if (actCategories.put(actCat.getPath(), actCat) == null) {
					model.addCategory(actCat);
				}
			}
		}

		for (Peripherals.PeripheralActionSet ent : actionsReplyBuilder.getActionSetsList()) {
			PeripheralActionSet set = new PeripheralActionSet(ent.getName(), ent.getLabel());
			model.addActionSet(set);

			String categoryPath = ent.getCategory();
			// Outside the new UI an action set's category is cut to its top-level path, for
			// example "PeripheralActions-A/B" becomes "PeripheralActions-A", to match the kept
			// categories.
			if (!forNewUi) {
				int idx = categoryPath.indexOf('/');
				if (idx > 0) {
					categoryPath = categoryPath.substring(0, idx);
				}
			}

			for (String actionName : ent.getActionsList()) {
				ConfigurationProperty property = properties.get(actionName);
				assert(property != null);

				PeripheralAction action = new PeripheralAction(model, categoryPath, actionName, ent.getLabel(), ent.getDescription(), //
						property != null ? property.getType() : "namedMap");

				model.addAction(action);
				set.addAction(action);

				PeripheralActionCategory actCat = actCategories.get(categoryPath);
				assert(actCat != null);
				actCat.addAction(action);
			}
		}

		return model;
	}

	/***************************************************************************
	 * Sparse device utilities.
	 **************************************************************************/

	/**
	 * Access the list of sparse devices.
	 * 
	 * @throws MLException
	 *             if the server cannot be contacted, or returns an error response.
	 * @return a list of sparse device descriptors; zero or more records. If no devices are connected, an empty list is returned.
	 */
	public List<ASparseDevice> getSparseDevices() throws MLException {

		GetDeviceInfos command = GetDeviceInfos.newBuilder().build();
		GetDeviceInfos.Reply.Builder reply = GetDeviceInfos.Reply.newBuilder();

		if (!sendReceiveServerRequest(command, reply, canonicalizeTimeout(null))) {
			throw new MLException("failed to fetch list of sparse devices");
		}

		List<ASparseDevice> devs = new ArrayList<>();
		for (int i = 0; i < reply.getDevicesCount(); i++) {
			VDSRequests.DeviceInfo info = reply.getDevices(i);

			SparseDeviceType type;
			try {
				// Unknown device type names from the server map to Generic instead of failing the
				// whole list.
				type = SparseDeviceType.valueOf(info.getType());
			} catch (IllegalArgumentException e) {
				logger.error(String.format("Unrecognized device type: %s", info.getType()));
				type = SparseDeviceType.Generic;
			}
			SparseDeviceDescriptor desc = new SparseDeviceDescriptor(info.getName(), info.getLabel(), type);
			devs.add(new ASparseDevice(info.getId(), info.getApplicationLabel(), desc));
		}

		return devs;
	}

}
