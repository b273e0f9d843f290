package com.soldarex.vdf.propertysheet.renderers;

import static java.lang.String.format;
import static org.eclipse.fx.core.Status.status;
import static org.eclipse.fx.core.Status.State.CANCEL;
import static org.eclipse.fx.core.Status.State.ERROR;
import static org.eclipse.fx.core.observable.FXObservableUtil.onChange;

import com.soldarex.controls.MLControls;
import com.soldarex.controls.MessageDialogFactory;
import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.control.StatusPopupDecorator;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.properties.layout.FXGridDescription;
import com.soldarex.uidesigner.properties.layout.FXGridDescriptionFactory;
import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.vdf.core.AppDataStorage;
import com.soldarex.vdf.core.MLException;
import com.soldarex.vdf.core.SparseDeviceConstants;
import com.soldarex.vdf.core.VDSClient;
import com.soldarex.vdf.core.VDSManager;
import com.soldarex.vdf.core.VDServerEventHandlerRegistration;
import com.soldarex.vdf.core.comms.AMessagePipeRequestReply;
import com.soldarex.vdf.core.comms.MessageUtils;
import com.soldarex.vdf.core.comms.Timeout;
import com.soldarex.vdf.core.model.DeviceProperty;
import com.soldarex.vdf.core.model.PeripheralAction;
import com.soldarex.vdf.core.model.PeripheralActionBinding;
import com.soldarex.vdf.core.model.PeripheralActionCategory;
import com.soldarex.vdf.propertysheet.model.command.bindings.KeyMouseEventToPropertyUtil;
import com.soldarex.vdf.propertysheet.model.command.bindings.PeripheralActionBindingNodeProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableLongValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Pair;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import ml.cfg.ConfigurationSettings.ConfigurationProperty;
import ml.cfg.ConfigurationSettings.ConfigurationSetting;
import ml.cfg.ConfigurationSettings.Variant;
import ml.sd.KeyCodes;
import ml.sd.KeyMouseInput;
import ml.sd.Peripherals;
import ml.sd.Peripherals.BeginScanningPeripheralInput;
import ml.sd.Peripherals.GetLastScannedPeripheralInput;
import ml.sd.Peripherals.IsValidPeripheralActionMapping;
import ml.sd.Peripherals.IsValidPeripheralActionMapping.Result;
import ml.sd.Peripherals.StopScanningPeripheralInput;
import ml.vds.VDSEvents;
import ml.vds.VDSRequests;

import org.eclipse.fx.core.Status;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;

/**
 * Renderer for peripheral bindings
 */
public class PeripheralKeyBindingsRenderer extends FXRenderer {

	/**
	 * Period (in milliseconds) after which a started keyboard/gamepad scan is cancelled.
	 */
	private static final int SCAN_PERIOD = 15000;
	private static final String ACTION_NAME_PREFIX = "Action-";
	private static final String COMMANDS_COLUMN_NAME = "Command";
	private static final String UNMAPPED_KEY_TEXT = "Unmapped";
	private static final String HELP_MESSAGE = 
			"To change the binding, double-click a mapping, and then activate the keyboard or gamepad input you want. For mouse mappings, click the cell in the Key/Mouse Device's column and select the desired action.\n" +
			"Press Esc to cancel.\n";

	/**
	 * Pseudo-class used for a cell whose input is invalid
	 */
	private static final String PSEUDOCLASS_ERROR = "error";
	private static final String STYLECLASS_BINDING_EDITOR_CONTAINER = "ml-binding-editor-container";
	private static final String STYLECLASS_BINDING_SCHEME_PANE = "ml-binding-editor-scheme-pane";
	private static final String STYLECLASS_PERIPHERAL_BINDING_TABLE = "ml-peripheral-binding-table";
	private static final String STYLECLASS_PERIPHERAL_BINDING_TABLE_COMMANDS_COLUMN = "ml-peripheral-binding-table-commands-column";
	private static final String STYLECLASS_PERIPHERAL_BINDING_TABLE_DEVICE_COLUMN = "ml-peripheral-binding-table-device-column";
	private static final String STYLECLASS_BINDING_TABLE_CELL_HELP_BUTTON = "binding-table-cell-help-button";
	private static final String STYLECLASS_BINDING_TABLE_CELL_HELP_TOOLTIP = "binding-table-cell-help-tooltip";
	private static final String STYLECLASS_BINDING_TABLE_CELL_UNBIND_BUTTON = "binding-table-cell-unbind-button";
	private static final String STYLECLASS_BINDING_TABLE_CELL_KEY_LABEL = "binding-table-cell-key-label";
	private static final String STYLECLASS_BINDING_TABLE_CELL_INNER_CONTAINER = "binding-table-cell-inner-container";
	private static final String STYLECLASS_BINDING_TABLE_CELL_CONTAINER = "binding-table-cell-container";
	private static final String STYLECLASS_BINDING_TABLE_CELL = "binding-table-cell";
	private static final String STYLECLASS_CONTROLLER_ID_LABEL = "controller-id-label";
	public static final String STYLECLASS_SCANNING_PROGRESS_INDICATOR = "ml-binding-table-progress-indicator";
	private static final String STYLECLASS_MOUSE_PERIPHERAL_MENU_BUTTON = "ml-mouse-peripheral-menu-button";

	private BindingService bindingService;
	private Map<String, Set<String>> commands;
	private SimpleObjectProperty<KeyBindingElement> elementScanningForKeys = new SimpleObjectProperty<>(this, "elementScanningForKeys");

	/**
	 * The duration (in milliseconds) between each keyboard/gamepad scanning request made towards the backend.
	 */
	public int scanningPeriodInMillis = 100;
	Tooltip helpTooltip;

	private Logger logger;
	private MessageDialogFactory dialogFactory;
	private TableView<KeyBindingElement> oneTableView;
	private Map<IModelNode, PeripheralKeyBindingsSchemeControl> schemeControls = new HashMap<>();
	private Pane schemeControlPane;
	private ThreadSynchronize threadSync;
	private VDServerEventHandlerRegistration<VDSEvents.DeviceInitializedEvent> deviceInitalizedEventHandlerRegistration;
	private VDServerEventHandlerRegistration<VDSEvents.DeviceUnregisteredEvent> deviceUnregisteredEventHandlerRegistration;
	/**
	 * At UI opening time, the scheme controls cannot always be added to the scheme pane immediately.
	 * If they cannot be added right away, we will try to add them again (in 100ms) while {@link #retryCount} stays positive.
	 */
	private int retryCount = 20;
	private Map<String, List<ComboBox<Number>>> comboBoxesOfDevices = new HashMap<>();
	private Map<String, SimpleLongProperty> controllerIDOfDevices = new HashMap<>();
	private Function<PeripheralActionBinding, String> modelToControlConverter;
	private Function<String, PeripheralActionBinding> controlToModelConverter;

	/**
	 * The last Key down event received from SWT. Might be null.
	 */
	private Pair<KeyCodes.KeyCode, KeyMouseInput.KeyModState> lastSwtKeyDownEvent;

	/** The key-down filter a scan adds; SWT removes a filter by identity, so this one instance is added and removed */
	private final Listener swtKeyDownFilter = this::handleSwtKeyDownEvent;

	@Inject
	public PeripheralKeyBindingsRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, BindingService bindingService, @Log Logger logger,
			MessageDialogFactory dialogFactory, ThreadSynchronize threadSync) {
		super(modelNodes);
		this.bindingService = bindingService;
		this.logger = logger;
		this.dialogFactory = dialogFactory;
		this.threadSync = threadSync;

		helpTooltip = new Tooltip(HELP_MESSAGE);
		helpTooltip.getStyleClass().add(STYLECLASS_BINDING_TABLE_CELL_HELP_TOOLTIP);
		helpTooltip.setPrefWidth(400);
		helpTooltip.setAutoHide(true);

		deviceInitalizedEventHandlerRegistration = VDSManager.instance().getSession().addServerEventHandler(VDSEvents.DeviceInitializedEvent.class,
				(event) -> threadSync.asyncExec(this::stopScan));

		deviceUnregisteredEventHandlerRegistration = VDSManager.instance().getSession().addServerEventHandler(VDSEvents.DeviceUnregisteredEvent.class,
				(event) -> threadSync.asyncExec(this::stopScan));

		modelToControlConverter = (binding) -> {
			if (binding == null) {
				return null;
			}
			return binding.getActionConfiguration().getLabelForInput(binding.getInput());
		};

		// Always returns null; bindings are only written through scanning or the mouse menu, not
		// from cell text.
		controlToModelConverter = (s) -> null;
	}

	@Override
	public Node doRender(FXGridCell cell, Node parent) {
		BorderPane container = new BorderPane();

		// let the parent and the container grow vertically
		VBox.setVgrow(parent, Priority.ALWAYS);
		VBox.setVgrow(container, Priority.ALWAYS);
		container.getStyleClass().add(STYLECLASS_BINDING_EDITOR_CONTAINER);

		createContent(container);
		createSchemeControlPane(container);
		tryCreateSchemeControls();

		return container;
	}

	@Override
	@PreDestroy
	public void dispose() {
		super.dispose();

		VDSManager.instance().getSession().removeServerEventHandler(deviceInitalizedEventHandlerRegistration);
		VDSManager.instance().getSession().removeServerEventHandler(deviceUnregisteredEventHandlerRegistration);
	}

	private void createSchemeControlPane(BorderPane container) {
		schemeControlPane = new Pane();
		container.setBottom(schemeControlPane);
		schemeControlPane.getStyleClass().add(STYLECLASS_BINDING_SCHEME_PANE);
	}

	/**
	 * Column headers are not always available when the UI is first built, so missing scheme
	 * controls are retried every 100 ms, up to 20 attempts in total.
	 */
	private void tryCreateSchemeControls() {
		boolean anyMissing = false;

		for (IModelNode modelNode : modelNodes) {
			if (schemeControls.containsKey(modelNode)) { // the scheme control has already been added, no need to do it again
				continue;
			}

			Node headerControl = findTableColumnHeaderForObject(modelNode, oneTableView);

			if (headerControl != null) { // scheme control is ready to be added to the UI
				PeripheralKeyBindingsSchemeControl schemeControl = new PeripheralKeyBindingsSchemeControl(modelNode, logger, dialogFactory);
				schemeControl.createContent(schemeControlPane, headerControl);

				schemeControls.put(modelNode, schemeControl);

			} else { // the column header is not available (yet)
				anyMissing = true;
			}

		}

		// Once all nodes have a scheme control, retryCount is set to 0 so no further retries are
		// scheduled.
		if (!anyMissing) { // all the scheme controls have been created, there is no need to retry
			retryCount = 0;
		} else {
			retryCount--; //decrease count until it is equal to 0
		}

		if (retryCount > 0) {
			logger.warning("Attempting to add scheme controls later");
			threadSync.scheduleExecution(100, () -> tryCreateSchemeControls());
		}
	}

	private Node findTableColumnHeaderForObject(Object data, TableView<KeyBindingElement> table) {
		if (table == null) {
			return null;
		}

		// Columns are matched by identity with the node stored as the column's user data.
		Optional<TableColumn<KeyBindingElement, ?>> columnOpt = table.getColumns().stream().filter(c -> c.getUserData() == data).findFirst();

		if (columnOpt.isPresent()) {
			return columnOpt.get().getGraphic();
		} else {
			return null;
		}
	}

	private void createContent(BorderPane container) {
		Accordion accordion = new Accordion();

		for (String category : getCommandsPerCategory().keySet()) {

			TitledPane pane = new TitledPane();
			pane.setText(category);
			VBox.setVgrow(pane, Priority.ALWAYS);

			TableView<KeyBindingElement> tableView = createTableView(category);

			pane.setContent(tableView);

			pane.setAnimated(false);

			accordion.getPanes().add(pane);

			// Only the first table's headers are used to anchor the scheme controls.
			if (oneTableView == null) {
				// remember the first table; its column headers anchor the scheme controls
				oneTableView = tableView;
			}

		}

		//Expand the first pane by default (if such a pane was created)
		if (!accordion.getPanes().isEmpty()) {
			accordion.setExpandedPane(accordion.getPanes().get(0));
		}

		container.setCenter(accordion);
	}

	private TableView<KeyBindingElement> createTableView(String category) {
		TableView<KeyBindingElement> tableView = new TableView<>();
		tableView.getStyleClass().add(STYLECLASS_PERIPHERAL_BINDING_TABLE);
		VBox.setVgrow(tableView, Priority.ALWAYS);
		tableView.setEditable(true);

		// disable cell selection
		tableView.getSelectionModel().setCellSelectionEnabled(false);
		tableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		/*
		 * Add row data so that the cells can find their element
		 */
		tableView.setRowFactory(table -> new TableRow<KeyBindingElement>() {

			@Override
			protected void updateItem(KeyBindingElement item, boolean empty) {
				// The row stores its element as user data before the update so that cells, which
				// look the element up through their row, see the current item.
				setUserData(item);

				super.updateItem(item, empty);
			}

		});

		/*
		 * Scan for input if we double-clicked on the key binding row.
		 */
		tableView.setOnMouseClicked((MouseEvent mouseEvent) -> {
			if (mouseEvent.getButton() == MouseButton.PRIMARY) {
				// A double click with the primary button starts a new scan on the selected row,
				// replacing any scan in progress; with no row selected it counts as a single click.
				if (mouseEvent.getClickCount() == 2 && tableView.getSelectionModel().getSelectedItem() != null) { // double-clicking a row cancels any previous scan and starts a new scan
						startScan(tableView);
						return;
				} 
			}

			KeyBindingElement selectedItem = tableView.getSelectionModel().getSelectedItem();
			// A single click on a different row while a scan is running cancels that scan;
			// clicking the scanning row itself keeps it going.
			if (elementScanningForKeys.get() != null && !Objects.equals(elementScanningForKeys.get(), selectedItem)) { // if scan is ongoing and we clicked on another row that doesn't have an ongoing scan, stop the scan
				stopScan();
				return;
			}
		});

		tableView.setOnKeyReleased((KeyEvent keyEvent) -> {
			// Esc cancels the scan; handleSwtKeyDownEvent also ignores Esc so it is never recorded
			// as a binding.
			if (keyEvent.getCode() == KeyCode.ESCAPE) { // cancel cell scan with <Esc> key
					stopScan();
			}

			if (!isScanningKeyMousePeripheral()) {
				return;
			}

			// The key is taken from the last SWT key-down, recorded by handleSwtKeyDownEvent, and
			// cleared right after use so one key press produces at most one binding attempt.
			if (lastSwtKeyDownEvent != null) {
				KeyCodes.KeyCode keyCode = lastSwtKeyDownEvent.getKey();
				KeyMouseInput.KeyModState keyModState = lastSwtKeyDownEvent.getValue();
				lastSwtKeyDownEvent = null; // ensure we use each KC once

				String inputStr = KeyMouseEventToPropertyUtil.translateEvent(keyCode, keyModState);
				if (inputStr != null) {
					// The Key/Mouse device is always the first peripheral of an element because
					// createColumns sorts it to the front of modelNodes.
					PeripheralElement peripheralElement = elementScanningForKeys.get().getPeripherals().get(0);
					setValueKeyMousePeripheral(peripheralElement, inputStr);
				}
			}
		});

		createColumns(tableView);

		tableView.setItems(getTableInput(category));

		return tableView;
	}

	private void setValueKeyMousePeripheral(PeripheralElement peripheralElement, String value) {
		if (value == null) {
			return;
		}

		String deviceId = peripheralElement.node.getNodeType().getId();
		AMessagePipeRequestReply requestReplyPipe = VDSManager.instance().getVDSClient().getSparseDeviceRequestReply(deviceId);

		Status validationStatus = validateKey(peripheralElement.node, requestReplyPipe, peripheralElement.command, deviceId, value);
		peripheralElement.statusBinding().set(validationStatus);
		// A CANCEL status counts as valid for display, so declining an override does not mark the
		// cell with an error.
		peripheralElement.isValidBinding().set(validationStatus.isOk() || validationStatus.is(CANCEL));

		// The model is written only on an OK status; after a failure the cell keeps scanning and
		// shows the error status.
		if (validationStatus.isOk()) {
			IPropertyValue iPropertyValue = peripheralElement.node.getPropertyMap().get(peripheralElement.command);
			setNewInputForAction(iPropertyValue, peripheralElement.command, value);
			peripheralElement.isScanning.setValue(false);

			userChangeOccurred(peripheralElement.node, iPropertyValue);
		}
	}

	private boolean isScanningKeyMousePeripheral() {
		if (elementScanningForKeys.get() == null) {
			return false;
		}
		PeripheralElement peripheralElement = elementScanningForKeys.get().getPeripherals().get(0);

		if (peripheralElement instanceof KeyMousePeripheralElement && peripheralElement.isScanning().get()) {
			return true;
		}

		return false;
	}

	private void startScan(TableView<KeyBindingElement> tableView) {
		// Any previous scan is stopped first, so at most one row scans at a time and the old SWT
		// filter is removed before a new one is added.
		stopScan();

		KeyBindingElement selectedItem = tableView.getSelectionModel().getSelectedItem();

		elementScanningForKeys.setValue(selectedItem);
		selectedItem.getPeripherals().stream().forEach(peripheral -> peripheral.startScan());

		// keyboard input is handled by handleSwtKeyDownEvent()
		lastSwtKeyDownEvent = null;
		// SWT key-down events are captured here because the JavaFX key events inside the embedded
		// view do not carry the key code that is needed; the table's key-released handler then
		// consumes the stored event.
		// Added through asyncExec like the removal, so it comes after the removal that stopScan()
		// above queued, which would otherwise take the one filter away again.
		threadSync.asyncExec(() -> Display.getDefault().addFilter(SWT.KeyDown, swtKeyDownFilter));

		// stop scanning for keys if nothing happens in a while
		Timer timer = new Timer();
		// The timeout only stops the scan if the same row is still scanning, so a newer scan
		// started within the 15 s is not cut short.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				timer.cancel();
				threadSync.asyncExec(() -> {
					KeyBindingElement keyBindingElement = elementScanningForKeys.get();
					if (keyBindingElement != null && keyBindingElement == selectedItem) {
						stopScan();
					}
				});
			}

		}, SCAN_PERIOD);
	}

	/**
	 * Removes the SWT filter and stops any scans in progress.
	 */
	@PreDestroy
	private void stopScan() {
		// The filter is removed through asyncExec, like startScan adds it, so the two keep their
		// order.
		threadSync.asyncExec(() -> Display.getDefault().removeFilter(SWT.KeyDown, swtKeyDownFilter));

		if (elementScanningForKeys.get() != null) {
			// Each peripheral's stopScan sets isScanning to false, which lets that peripheral's
			// polling timer cancel itself on its next tick.
			elementScanningForKeys.get().getPeripherals().stream().forEach(peripheral -> peripheral.stopScan());
			elementScanningForKeys.set(null);
		}

		lastSwtKeyDownEvent = null;
	}

	private void handleSwtKeyDownEvent(org.eclipse.swt.widgets.Event event) {
		// Esc is reserved for cancelling the scan and is never captured as input.
		if (event.keyCode == SWT.ESC) {
			return;
		}
		KeyCodes.KeyCode keyCode = KeyMouseEventToPropertyUtil.translateSWTKeyCode(event.keyCode);
		if (keyCode == null) {
			return;
		}
		// A modifier pressed alone is not recorded; modifiers only count as state alongside
		// another key.
		if (KeyMouseEventToPropertyUtil.isModifierKey(keyCode)) {
			return;
		}

		// The modifier check always fails here because modifier keys returned above, so the state
		// mask of the event is always used.
		KeyMouseInput.KeyModState keyModState = KeyMouseEventToPropertyUtil.translateSWTKeyModifiers(KeyMouseEventToPropertyUtil.isModifierKey(keyCode) ? 0 : event.stateMask);
		lastSwtKeyDownEvent = new Pair<>(keyCode, keyModState);
	}

	private ObservableList<KeyBindingElement> getTableInput(String category) {
		ObservableList<KeyBindingElement> input = FXCollections.observableArrayList();

		// The list is copied to an array-backed list so it can be sorted; commands are listed
		// case-insensitively by name.
		List<String> commands = Arrays.asList(getCommandsPerCategory().get(category).toArray(new String[0]));
		commands.sort(String::compareToIgnoreCase);
		input.addAll(commands.stream().map(command -> new KeyBindingElement(command, modelNodes)).collect(Collectors.toList()));
		return input;
	}

	private void createColumns(TableView<KeyBindingElement> tableView) {
		TableColumn<KeyBindingElement, String> commandsColumn = new TableColumn<>(COMMANDS_COLUMN_NAME);
		commandsColumn.getStyleClass().add(STYLECLASS_PERIPHERAL_BINDING_TABLE_COMMANDS_COLUMN);
		commandsColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<KeyBindingElement, String>, ObservableValue<String>>() {

			@Override
			public ObservableValue<String> call(CellDataFeatures<KeyBindingElement, String> model) {
				return new SimpleObjectProperty<>(getLabelForCommand(model.getValue().getCommand()));
			}
		});
		commandsColumn.setCellFactory(column -> new TextFieldTableCell<>());
		commandsColumn.setEditable(false);
		tableView.getColumns().add(commandsColumn);

		// move the Key/Mouse Device to be the first peripheral
		Collections.sort(modelNodes, new Comparator<IModelNode>() {

			@Override
			public int compare(IModelNode o1, IModelNode o2) {
				// the Key/Mouse device should be the first one, as the keyboard scan uses the first peripheral of each element
				if (isKeyMousePeripheral(o1)) {
					return -1;
				}
				if (isKeyMousePeripheral(o2)) {
					return 1;
				}

				String id1 = o1.getNodeType().getId();
				String id2 = o2.getNodeType().getId();
				return id1.compareToIgnoreCase(id2);
			}

		});

		for (IModelNode modelNode : modelNodes) {
			TableColumn<KeyBindingElement, String> column = new TableColumn<>(modelNode.getName());
			column.getStyleClass().add(STYLECLASS_PERIPHERAL_BINDING_TABLE_DEVICE_COLUMN);
			// The first table's column graphics are what tryCreateSchemeControls anchors the
			// scheme controls to.
			column.setUserData(modelNode); // add userData to find each column by its IModelNode (used by the scheme controls)
			column.setCellFactory(getCellFactory(modelNode));
			column.setCellValueFactory(getCellValueFactory(modelNode));
			VBox control = new VBox();
			control.getStyleClass().add(STYLECLASS_PERIPHERAL_BINDING_TABLE_DEVICE_COLUMN);
			control.getChildren().add(new Label(modelNode.getName()));
			String sdevName = modelNode.getNodeType().getId();
			if (SparseDeviceConstants.isControllerPeripheral(sdevName)) {
				// The controller ID property and the combo list are shared by all tables for the
				// same device, so each is created once per device name.
				ObservableLongValue observableID = controllerIDOfDevices.get(sdevName);
				if (observableID == null) {
					controllerIDOfDevices.put(sdevName, new SimpleLongProperty(0));
				}
				List<ComboBox<Number>> boxes = comboBoxesOfDevices.get(sdevName);
				if (boxes == null) {
					comboBoxesOfDevices.put(sdevName, new ArrayList<>());
				}
				control.getChildren().add(createControllerIDControl(sdevName));
			}
			column.setGraphic(control);
			tableView.getColumns().add(column);
		}

		// add a column holding the help button
		TableColumn<KeyBindingElement, String> helpColumn = new TableColumn<>("");
		helpColumn.getStyleClass().add(STYLECLASS_PERIPHERAL_BINDING_TABLE_COMMANDS_COLUMN);
		helpColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<KeyBindingElement, String>, ObservableValue<String>>() {

			@Override
			public ObservableValue<String> call(CellDataFeatures<KeyBindingElement, String> model) {
				return new SimpleObjectProperty<>("placeholder");
			}
		});
		helpColumn.setCellFactory(column -> new TableCell<KeyBindingElement, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				if (empty || item == null) {
					setText(null);
					setGraphic(null);
					return;
				}

				// The button is created once per cell and reused when the cell shows another row.
				if (getGraphic() == null) {
					Button helpButton = new Button();
					helpButton.getStyleClass().add(STYLECLASS_BINDING_TABLE_CELL_HELP_BUTTON);

					helpButton.setOnMouseClicked((event) -> {
						if (event.getButton() != MouseButton.PRIMARY) {
							return;
						}

						helpTooltip.show(helpButton, event.getScreenX(), event.getScreenY() + 15);
					});

					setGraphic(helpButton);
				}

				setText(null); // only the help button is displayed

			}
		});
		helpColumn.setEditable(false);
		tableView.getColumns().add(helpColumn);

	}

	private Node createControllerIDControl(String sdevName) {
		HBox hbox = new HBox();
		hbox.setAlignment(Pos.CENTER_LEFT);

		Label label = new Label("Controller ID:");
		label.getStyleClass().add(STYLECLASS_CONTROLLER_ID_LABEL);
		hbox.getChildren().add(label);
		@SuppressWarnings("unchecked")
		ComboBox<Number> idCombo = MLControls.hookComboBox(new ComboBox<Number>(FXCollections.observableArrayList(0L, 1L)));
		hbox.getChildren().add(idCombo);
		idCombo.setUserData(true);
		comboBoxesOfDevices.get(sdevName).add(idCombo);
		long currentID = 0;
		final VDSClient vdsClient = VDSManager.instance().getVDSClient();
		// Without a server connection the combo keeps no value and the shared ID stays at its
		// initial 0.
		if (vdsClient != null && vdsClient.isConnected()) {
			try {
				List<ConfigurationSetting> configurationSettings = vdsClient.getDeviceConfigurations(sdevName, null);
				Optional<ConfigurationSetting> prop = configurationSettings.stream().filter(cs -> cs.getName().equals("InputControllerID")).findFirst();
				if (prop.isPresent()) {
					currentID = prop.get().getValue().getInteger();
				}
			} catch (MLException e) {
				// use default ID
			}
			idCombo.setValue(currentID);

			controllerIDOfDevices.get(sdevName).set(currentID);
		}
		ObservableValue<? extends Number> controllerIDProperty = controllerIDOfDevices.get(sdevName);
		ObjectProperty<Number> property = idCombo.valueProperty();
		// A change of the shared ID updates every combo for the device, keeping all tables in
		// sync.
		onChange(controllerIDProperty, newValue -> property.set(newValue));

		ChangeListener<Number> listener = (observable, oldValue, newValue) -> {
			// Changes made while the flag is false are programmatic updates from the shared ID and
			// must not be sent to the device again.
			if (!(boolean) idCombo.getUserData()) {
				return;
			}

			DeviceProperty dprop = new DeviceProperty("InputControllerID", Variant.ValueCase.INTEGER, newValue.longValue());
			VDSClient client = VDSManager.instance().getVDSClient();
			try {
				if (client == null || !client.isConnected()) {
					throw new MLException("Connection to server was lost.");
				}
				client.setDeviceProperties(sdevName, new DeviceProperty[] { dprop });
			} catch (MLException e) {
				dialogFactory.openError("Set Controller ID", "Fail to set controller ID.", e);
			}

			// The flags are cleared while the shared ID is updated so that the resulting combo
			// updates on the other tables do not each send the property again and open further
			// dialogs.
			comboBoxesOfDevices.get(sdevName).stream().forEach(box -> box.setUserData(false));

			// The shared ID is updated even when sending to the device failed.
			controllerIDOfDevices.get(sdevName).set(newValue.longValue());
			
			comboBoxesOfDevices.get(sdevName).stream().forEach(box -> box.setUserData(true));
		};

		idCombo.valueProperty().addListener(listener);

		return hbox;
	}

	private Callback<TableColumn<KeyBindingElement, String>, TableCell<KeyBindingElement, String>> getCellFactory(IModelNode modelNode) {
		if (isKeyMousePeripheral(modelNode)) {
			return column -> new KeyMousePeripheralTableCell();
		} else {
			return column -> new KeyBindingTableCell();
		}
	}

	private boolean isKeyMousePeripheral(IModelNode node) {
		return "PeripheralKeyMouseSparseDevice".equals(node.getNodeType().getId());
	}

	/**
	 * Verifies that the scanned input can be mapped to the given command. If the input is already mapped to another command, the user is asked whether
	 * the old mapping should be overridden.
	 * 
	 * @param modelNode
	 *            the peripheral sparse device
	 * @param commandId
	 *            id of the command
	 * @return the validation status; {@link Status.State#CANCEL} if the user refused to override an existing mapping
	 */
	private Status validateKey(IModelNode modelNode, AMessagePipeRequestReply requestReplyPipe, String commandId, String deviceId, String lastScannedInput) {
		// The backend expects the action name without the "Action-" prefix; for example
		// "Action-Jump" is sent as "Jump", while a command without the prefix is sent unchanged.
		String frontendAction = commandId.startsWith(ACTION_NAME_PREFIX) ? commandId.substring(ACTION_NAME_PREFIX.length()) : commandId;

		Peripherals.IsValidPeripheralActionMapping.Result result = isValidPeripheralActionMapping(requestReplyPipe, frontendAction, deviceId, lastScannedInput);
		// A null result means the request to the device failed or timed out after 1 s.
		if (result == null) {
			return status(ERROR, 0, format("Failed to verify input [%s] for device %s.", lastScannedInput, deviceId), null);
		} else {
			switch (result) {
			case InvalidFrontendAction:
				return status(ERROR, 0, "Invalid Frontend Action", null);
			case ActionCreationFailed:
				return status(ERROR, 0, "Action Creation Failed", null);
			case ActionTypeMismatch:
				return status(ERROR, 0, "The input '" + lastScannedInput + "' must match the expected type (button vs. movement) for this action.", null);
			case AlreadyMapped:
				// the input is already mapped to a command

				Optional<String> currentMapping = getCurrentCommandForKey(modelNode, lastScannedInput);

				if (currentMapping.isPresent()) {
					String currentCmd = currentMapping.get();

					// Rebinding a command to the input it already has is accepted without asking
					// the user.
					if (currentCmd.equals(commandId)) { // if the current peripheral command is mapped to the same input, we do nothing, and let the actual input be applied to the input command as normal
						return Status.ok();
					}

					// Overriding another command's mapping requires user confirmation; on
					// confirmation that command is unbound before the new input is applied.
					boolean resetOk = resetOldMapping(modelNode, currentCmd);

					return resetOk ? Status.ok() : status(Status.State.CANCEL, 0, "", null);
				} else {
					assert (false);
				}

				return Status.ok();
			case InvalidInput:
				return status(ERROR, 0, "Invalid Input", null);
			case Successful:
			default:
				return Status.ok();

			}
		}

	}

	/**
	 * Validates given input on a peripheral sparse device.
	 * 
	 * @param requestReplyPipe
	 *            pipe to the peripheral sparse device
	 * @param commandId
	 *            id of a command
	 * @param deviceId
	 *            device id
	 * @param lastScannedInput
	 *            input to validate (movement axis or button)
	 * @return result of validation, or <code>null</code> if the request failed
	 */
	private Peripherals.IsValidPeripheralActionMapping.Result isValidPeripheralActionMapping(AMessagePipeRequestReply requestReplyPipe, String commandId, String deviceId, String lastScannedInput) {

		IsValidPeripheralActionMapping validMapping = IsValidPeripheralActionMapping.newBuilder().setActionName(commandId).setInputName(lastScannedInput).build();
		IsValidPeripheralActionMapping.Reply.Builder validMappingReplyBuilder = IsValidPeripheralActionMapping.Reply.newBuilder();
		VDSRequests.Error.Builder error = VDSRequests.Error.newBuilder();
		// Returns null when the exchange fails within the 1 s timeout; callers treat null as a
		// failed validation.
		if (!MessageUtils.sendReceive(requestReplyPipe, validMapping, validMappingReplyBuilder, error, Timeout.seconds(1))) {
			logger.error(format("Failed to verify input [%s] for device %s. [%s] ", lastScannedInput, deviceId, error.getMessage()));
			return null;
		}
		return validMappingReplyBuilder.getResult();
	}

	/**
	 * Returns the command (if any) currently mapped to the given input for {@link IModelNode} argument.
	 * 
	 * @param modelNode
	 *            will look at all mappings for this {@link IModelNode}
	 * @param lastScannedInput
	 *            the scanned key, e.g. "A", "B", etc
	 * @return the first found mapped command, or an empty Optional of there are no mapped commands
	 */
	private Optional<String> getCurrentCommandForKey(IModelNode modelNode, String lastScannedInput) {
		// Returns the first property whose binding uses the input; properties without a value or
		// without a PeripheralActionBinding are skipped.
		return modelNode.getPropertyMap().keySet().stream().filter(key -> {

			IPropertyValue value = modelNode.getPropertyMap().get(key);

			if (value == null || value.getObjectProperty() == null) {
				return false;
			}

			Object binding = value.getObjectProperty().get();

			if (binding == null || !(binding instanceof PeripheralActionBinding)) {
				return false;
			}

			return lastScannedInput.equals(((PeripheralActionBinding) binding).getInput());
		}).findFirst();

	}

	/**
	 * Asks user to confirm unbind and unbinds key
	 * 
	 * @param modelNode
	 *            identifies the model to unbind key, cannot be <code>null</code>
	 * @param command
	 *            the command currently mapped to the input selected by the user
	 * @return <code>true</code> if user agrees to unbind key, <code>false</code> otherwise
	 */
	private boolean resetOldMapping(IModelNode modelNode, String command) {
		// Returns whether the user agreed; the old mapping is cleared only on agreement.
		boolean confirm = dialogFactory.openQuestion("Input already mapped", format("Input is already mapped to the command '%s' and it will be overriden.\n\nDo you wish to continue?", getLabelForCommand(command)));
		if (confirm) {
			unbindItem(modelNode, command);
		}
		return confirm;
	}

	private String getLabelForCommand(String command) {
		// Removes every occurrence of the prefix, for example "Action-Jump" is shown as "Jump".
		return command.replace(ACTION_NAME_PREFIX, "");
	}

	/**
	 * Computed once and cached; it groups property keys by category label across all selected
	 * nodes, so a command present on several devices appears once. Properties without an action or
	 * without a known category are left out.
	 */
	private Map<String, Set<String>> getCommandsPerCategory() {
		if (commands == null) {
			commands = new HashMap<>();

			// use each node to collect all unique commands, key = category, value = commands for the category
			for (IModelNode node : modelNodes) {
				for (String key : node.getPropertyMap().keySet()) {
					IPropertyValue iPropertyValue = node.getPropertyMap().get(key);
					if (!(iPropertyValue.getNodeTypeProperty() instanceof PeripheralActionBindingNodeProperty)) {
						continue;
					}

					PeripheralActionBindingNodeProperty keyBindingProp = (PeripheralActionBindingNodeProperty) iPropertyValue.getNodeTypeProperty();
					PeripheralAction action = keyBindingProp.getAction();

					if (action == null) {
						continue;
					}

					// group by action category
					PeripheralActionCategory category = action.getModel().getCategory(action.getCategory());

					if (category == null) {
						continue;
					}

					commands.computeIfAbsent(category.getLabel(), k -> new HashSet<String>()).add(key);
				}
			}
		}
		return commands;
	}

	private Callback<CellDataFeatures<KeyBindingElement, String>, ObservableValue<String>> getCellValueFactory(final IModelNode modelNode) {
		return new Callback<TableColumn.CellDataFeatures<KeyBindingElement, String>, ObservableValue<String>>() {

			@Override
			public ObservableValue<String> call(CellDataFeatures<KeyBindingElement, String> param) {
				KeyBindingElement element = param.getValue();
				String command = element.getCommand();
				IPropertyValue keyPropertyValue = modelNode.getPropertyMap().get(command);
				SimpleStringProperty simpleStringProperty = new SimpleStringProperty();

				// Each cell value is bound to the model through the binding service; the binding
				// is disposed with the renderer. Edits from the control are ignored because the
				// reverse converter always yields null.
				disposeLater(bindingService.bind(Collections.singletonList(modelNode), keyPropertyValue, simpleStringProperty, x -> {
				}, controlToModelConverter, modelToControlConverter));
				return simpleStringProperty;
			}
		};
	}

	private void unbindItem(final IModelNode modelNode, String command) {
		IPropertyValue iPropertyValue = modelNode.getPropertyMap().get(command);
		iPropertyValue.getObjectProperty().set(null);

		userChangeOccurred(modelNode, iPropertyValue);
	}

	@Override
	public FXGridDescription getGridDescription() {
		return FXGridDescriptionFactory.INSTANCE.createSimpleGrid(1, 1, this);
	}

	/**
	 * Common actions that occur as a result of user changing a mapping of a peripheral
	 */
	private void userChangeOccurred(IModelNode modelNode, IPropertyValue iPropertyValue) {
		// Assumes the scheme control for the node already exists; the device configuration is then
		// flagged as changed.
		schemeControls.get(modelNode).onUserChange();

		String sdevName = modelNode.getNodeType().getId();
		AppDataStorage.instance().setDeviceConfigurationChanged(sdevName, true);
	}

	/**
	 * A new binding object is always created instead of changing the existing one, so setting the
	 * property fires a change and the displayed value is refreshed.
	 */
	private void setNewInputForAction(IPropertyValue pValue, String actionId, String newInput) {
		Object binding = pValue.getObjectProperty().get();

		if (binding == null) {
			INodeTypeProperty type = pValue.getNodeTypeProperty();
			assert (type instanceof PeripheralActionBindingNodeProperty);
			PeripheralActionBindingNodeProperty pType = (PeripheralActionBindingNodeProperty) type;
			binding = new PeripheralActionBinding(pType.getActionConfiguration(), pType.getActionConfiguration().getModel().getAction(actionId));
		} else {
			assert (binding instanceof PeripheralActionBinding);
			PeripheralActionBinding pab = (PeripheralActionBinding) binding;
			binding = new PeripheralActionBinding(pab.getActionConfiguration(), pab.getAction());
		}
		((PeripheralActionBinding) binding).setInput(newInput);
		pValue.getObjectProperty().set(binding);
	}

	/**
	 * The model for each of the rows of a binding table. Each element is made of:
	 * <ul>
	 * <li>{@link KeyBindingElement#command}</li> - the command that can be mapped
	 * <li>{@link KeyBindingElement#peripherals}</li> - one {@link PeripheralElement} per device, holding the input mapped to {@link #command} on that device.
	 * The peripherals have two states:
	 * <ul>
	 * <li>scanning - the peripheral is listening for input</li>
	 * <li>not scanning - the peripheral is displaying an already mapped input, or the "Unmapped" text, in which case double-clicking on it will activate the scanning state</li>
	 * </ul>
	 * </ul>
	 */
	class KeyBindingElement {
		private String command;
		private List<PeripheralElement> peripherals;

		/**
		 * Constructor
		 * 
		 * @param modelNodes
		 *            use the models to create new peripheral element cells
		 */
		KeyBindingElement(String command, List<IModelNode> modelNodes) {
			setCommand(command);

			PeripheralElementFactory peripheralFactory = new PeripheralElementFactory();

			// construct a peripheral element for each model node
			setPeripherals(modelNodes.stream().map(node -> peripheralFactory.createPeripheral(node, command)).collect(Collectors.toList()));
		}

		private void setPeripherals(List<PeripheralElement> peripherals) {
			this.peripherals = peripherals;
		}

		public List<PeripheralElement> getPeripherals() {
			return peripherals;
		}

		public String getCommand() {
			return command;
		}

		public void setCommand(String command) {
			this.command = command;
		}
	}

	class KeyBindingTableCell extends TableCell<KeyBindingElement, String> {

		protected SimpleBooleanProperty unbindButtonVisibleProperty = new SimpleBooleanProperty(this, "unbindButtonVisibleProperty");
		protected PeripheralElement peripheralElement;
		protected BorderPane innerContainer;
		protected Label keyLabel;
		protected ProgressIndicator scanningIndicator;
		protected ChangeListener<Boolean> validBindingListener;
		protected boolean decorated = false;

		public KeyBindingTableCell() {
			getStyleClass().add(STYLECLASS_BINDING_TABLE_CELL);
		}

		protected IModelNode getModelNode() {
			return getPeripheralElement() == null ? null : getPeripheralElement().getNode();
		}

		protected KeyBindingElement getKeyBindingElement() {
			if (getTableRow() == null) {
				return null;
			}

			return (KeyBindingElement) getTableRow().getUserData();
		}

		protected PeripheralElement getPeripheralElement() {
			final KeyBindingElement keyBindingElement = getKeyBindingElement();
			final int columnIndex = getTableView().getColumns().indexOf(getTableColumn());

			if (keyBindingElement == null) {
				return null;
			}
			// Subtracts one because the first column holds the command; device columns follow in
			// modelNodes order, and the help column after them has no peripheral.
			return keyBindingElement.getPeripherals().get(columnIndex - 1); // first column contains the command, so we ignore it
		}

		protected Node getCellGraphic() {
			HBox container = new HBox();
			container.getStyleClass().add(STYLECLASS_BINDING_TABLE_CELL_CONTAINER);
			innerContainer = new BorderPane();
			innerContainer.getStyleClass().add(STYLECLASS_BINDING_TABLE_CELL_INNER_CONTAINER);
			keyLabel = new Label(getItemText());
			keyLabel.setTooltip(helpTooltip);
			keyLabel.getStyleClass().add(STYLECLASS_BINDING_TABLE_CELL_KEY_LABEL);
			BorderPane.setAlignment(keyLabel, Pos.CENTER_LEFT);
			innerContainer.setLeft(keyLabel);

			// Decorate the cell status once the container is added to a scene, and only once.
			decorated = false;
			onChange(innerContainer.sceneProperty(), newScene -> {
				if (newScene != null && !decorated) {
					disposeLater(StatusPopupDecorator.apply(innerContainer, peripheralElement.statusBinding()));
					decorated = true;
				}
			});

			StackPane stack = new StackPane();
			BorderPane.setAlignment(stack, Pos.CENTER_RIGHT);
			innerContainer.setRight(stack);

			scanningIndicator = new ProgressIndicator();
			scanningIndicator.getStyleClass().add(STYLECLASS_SCANNING_PROGRESS_INDICATOR);
			scanningIndicator.setProgress(-1);
			scanningIndicator.visibleProperty().bind(peripheralElement.isScanning());
			stack.getChildren().add(scanningIndicator);

			Button unbindButton = new Button();
			unbindButton.getStyleClass().add(STYLECLASS_BINDING_TABLE_CELL_UNBIND_BUTTON);
			// The unbind button is shown only while the pointer is over a mapped cell and no scan
			// is running.
			unbindButton.visibleProperty().bind(unbindButtonVisibleProperty.and(scanningIndicator.visibleProperty().not()));
			unbindButton.setOnAction(event -> {
				final int rowIndex = getTableRow().getIndex();
				KeyBindingElement keyBindingElement = getTableView().getItems().get(rowIndex);

				final int columnIndex = getTableView().getColumns().indexOf(getTableColumn());
				IModelNode modelNode = keyBindingElement.getPeripherals().get(columnIndex - 1).getNode();

				unbindItem(modelNode, keyBindingElement.getCommand());
			});
			stack.getChildren().add(unbindButton);
			unbindButton.setTooltip(helpTooltip);

			innerContainer.setOnMouseEntered((event) -> {
				unbindButtonVisibleProperty.set(!UNMAPPED_KEY_TEXT.equals(getItemText()));
			});

			innerContainer.setOnMouseExited((event) -> {
				unbindButtonVisibleProperty.set(false);
			});

			// The listener is a single instance per cell so that it can be removed when the cell
			// is reused for another peripheral.
			peripheralElement.isValidBinding().addListener(getValidBindingListener());

			container.getChildren().add(innerContainer);
			return container;
		}

		private ChangeListener<Boolean> getValidBindingListener() {
			if (validBindingListener == null) {
				validBindingListener = new ChangeListener<Boolean>() {

					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						if (innerContainer != null) {
							innerContainer.pseudoClassStateChanged(PseudoClass.getPseudoClass(PSEUDOCLASS_ERROR), !newValue);
						}
					}
				};
			}
			return validBindingListener;
		}

		/**
		 * @return the display label of the mapped input <b>or</b> the display value of the item (if the label cannot be determined)
		 */
		protected String getItemText() {
			// A null item means nothing is bound, and the "Unmapped" text is shown.
			if (getItem() == null) {
				return UNMAPPED_KEY_TEXT;
			}

			String keyName = getItem().toString();
			IPropertyValue iPropertyValue = peripheralElement.node.getPropertyMap().get(peripheralElement.command);

			ConfigurationProperty configurationProperty = ((PeripheralActionBindingNodeProperty) iPropertyValue.getNodeTypeProperty()).getConfigurationProperties().get(keyName);

			if (configurationProperty != null) { // a valid configuration property where a label to display can be extracted from exists for the item name
				return configurationProperty.getLabel();
			}

			// fall back on the item name if the configuration property isn't found for the item name
			return getItem().toString();
		}

		@Override
		public void startEdit() {
			if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
				return;
			}
			super.startEdit();
		}

		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);

			if (getPeripheralElement() == null) {
				setText(null);
				setGraphic(null);
				if (scanningIndicator != null) {
					scanningIndicator.visibleProperty().unbind();
				}
				return;
			}

			// Cells are reused for other rows; when the peripheral changes, bindings and listeners
			// to the old one are released and the graphic is rebuilt for the new one.
			if (peripheralElement != getPeripheralElement()) {
				if (peripheralElement != null) {
					peripheralElement.isScanning().unbind();
					peripheralElement.isValidBinding().removeListener(getValidBindingListener());
				}
				if (scanningIndicator != null) {
					scanningIndicator.visibleProperty().unbind();
				}
				peripheralElement = getPeripheralElement();
				setGraphic(getCellGraphic());
			}

			keyLabel.setText(getItemText());
		}

	}

	/**
	 * A {@link PeripheralElement} that captures input of type keyboard key or type mouse button / movement
	 */
	class KeyMousePeripheralElement extends PeripheralElement {

		KeyMousePeripheralElement(IModelNode node, String command) {
			super(node, command);
		}

		@Override
		protected void scanForNewInput(IModelNode modelNode, String commandId) {
			// keyboard input is handled by handleSwtKeyDownEvent() and the table key handler
		}
	}

	class KeyMousePeripheralTableCell extends KeyBindingTableCell {

		KeyMousePeripheralTableCell() {
			super();
		}

		@Override
		protected Node getCellGraphic() {
			Node cellGraphic = super.getCellGraphic();

			// add mouse binding menu button in the center of the cell
			MenuButton mouseBindingsMenuButtom = new MenuButton();
			mouseBindingsMenuButtom.getStyleClass().add(STYLECLASS_MOUSE_PERIPHERAL_MENU_BUTTON);
			mouseBindingsMenuButtom.getItems().addAll(createMouseBindingMenuItems());
			mouseBindingsMenuButtom.setText(null); // ensure no text is displayed over the menu button
			mouseBindingsMenuButtom.visibleProperty().bind(scanningIndicator.visibleProperty().not());
			innerContainer.setCenter(mouseBindingsMenuButtom);

			return cellGraphic;
		}

		private List<MouseBindingMenuItem> createMouseBindingMenuItems() {
			PeripheralElement peripheralElement = getPeripheralElement();

			// retrieve mouse bindings from any action in the scheme

			Optional<IPropertyValue> optPropertyValue = modelNodes.get(0).getPropertyMap().values().stream().filter(value -> value.getNodeTypeProperty() instanceof PeripheralActionBindingNodeProperty)
					.findFirst();
			if (!optPropertyValue.isPresent()) {
				return Collections.emptyList();
			}
			List<MouseBindingMenuItem> menuItems = new ArrayList<>(1);
			PeripheralActionBindingNodeProperty periphNodeProperty = (PeripheralActionBindingNodeProperty) optPropertyValue.get().getNodeTypeProperty();
			final HashMap<String, ConfigurationProperty> configurationProperties = periphNodeProperty.getConfigurationProperties();

			// The first entry of each mouse binding list is checked as representative: button
			// entries are offered only if the action accepts a button, movement entries only if it
			// accepts movement.
			if (acceptsMouseInput(peripheralElement, KeyMouseEventToPropertyUtil.getMouseButtonBindings().get(0))) {
				menuItems.addAll(getMouseBindingMenuItems(KeyMouseEventToPropertyUtil.getMouseButtonBindings(), configurationProperties));
			}
			if (acceptsMouseInput(peripheralElement, KeyMouseEventToPropertyUtil.getMouseMovementBindings().get(0))) {
				menuItems.addAll(getMouseBindingMenuItems(KeyMouseEventToPropertyUtil.getMouseMovementBindings(), configurationProperties));
			}

			return menuItems;
		}

		private Collection<? extends MouseBindingMenuItem> getMouseBindingMenuItems(ObservableList<String> mouseBindings, HashMap<String, ConfigurationProperty> configurationProperties) {
			return mouseBindings.stream().map(mouseInput -> new MouseBindingMenuItem(configurationProperties.get(mouseInput), mouseInput, peripheralElement)).collect(Collectors.toList());
		}

		private boolean acceptsMouseInput(PeripheralElement peripheralElement, String mouseInput) {
			String deviceId = peripheralElement.node.getNodeType().getId();
			AMessagePipeRequestReply requestReplyPipe = VDSManager.instance().getVDSClient().getSparseDeviceRequestReply(deviceId);

			// validate the mouse input for the command without scanning
			Result validPeripheralActionMapping = isValidPeripheralActionMapping(requestReplyPipe, peripheralElement.command.substring(ACTION_NAME_PREFIX.length()), deviceId, mouseInput);
			if (validPeripheralActionMapping == null) {
				return false;
			} else {
				assert (validPeripheralActionMapping != Result.InvalidFrontendAction);
				// An input that is already mapped is still offered; the override is confirmed when
				// the item is chosen.
				if (validPeripheralActionMapping != Result.Successful && validPeripheralActionMapping != Result.AlreadyMapped) {
					return false;
				}
			}

			return true;
		}
	}

	class MouseBindingMenuItem extends MenuItem {

		private String mouseInput;
		private PeripheralElement peripheralElement;

		public MouseBindingMenuItem(ConfigurationProperty configurationProperty, String mouseInput, PeripheralElement peripheralElement) {
			this.mouseInput = mouseInput;
			this.peripheralElement = peripheralElement;

			if (configurationProperty != null) {
				setText(configurationProperty.getLabel());
			} else {
				setText(mouseInput);
			}
		}

		@Override
		public void fire() {
			setValueKeyMousePeripheral(peripheralElement, mouseInput);
		}
	}

	/**
	 * A {@link PeripheralElement} is contained by a {@link KeyBindingElement} exclusively, and captures user input for a given {@link IModelNode} (device type) and command. It internally keeps track if it
	 * is currently scanning for binding input, or not.
	 */
	class PeripheralElement {

		private SimpleBooleanProperty isScanning = new SimpleBooleanProperty(this, "isScanning");
		private SimpleBooleanProperty isValidBinding = new SimpleBooleanProperty(this, "isValidBinding");
		private SimpleObjectProperty<Status> statusBinding = new SimpleObjectProperty<>(this, "statusBinding");

		private IModelNode node;
		private String command;

		PeripheralElement(IModelNode node, String command) {
			this.node = node;
			this.command = command;
			this.isScanning.set(false);
			this.isValidBinding.set(true);
			this.statusBinding.set(Status.ok());

			// Returning to valid resets the status to OK, which clears any error popup.
			onChange(isValidBinding, valid -> {
				if (valid) {
					statusBinding.set(Status.ok());
				}
			});
		}

		public void startScan() {
			isScanning.setValue(true);
			scanForNewInput(node, command);
		}

		public void stopScan() {
			isScanning.setValue(false);
			// reset 'valid' status to <code>true</code> to return UI back to default
			isValidBinding.setValue(true);
		}

		public IModelNode getNode() {
			return node;
		}

		public SimpleBooleanProperty isScanning() {
			return isScanning;
		}

		public SimpleBooleanProperty isValidBinding() {
			return isValidBinding;
		}

		public SimpleObjectProperty<Status> statusBinding() {
			return statusBinding;
		}

		/**
		 * Starts a timer that looks for a new keyboard or gamepad input every {@link #scanningPeriodInMillis} milliseconds. If the input is valid, the
		 * {@link PeripheralElement#isScanning()} property is set to <code>false</code>, otherwise scanning goes on.<br>
		 * This method should not modify UI elements directly - any UI operations should use the {@link #isScanning()} property.
		 * 
		 * @param modelNode
		 *            peripheral sparse device
		 * @param commandId
		 *            id of a command
		 */
		protected void scanForNewInput(IModelNode modelNode, String commandId) {
			String deviceId = modelNode.getNodeType().getId();
			AMessagePipeRequestReply requestReplyPipe = VDSManager.instance().getVDSClient().getSparseDeviceRequestReply(deviceId);
			// The scan may already have been stopped between startScan and this call; in that case
			// no backend scan is begun.
			if (!isScanning.get()) {
				return;
			}

			// begin scan
			BeginScanningPeripheralInput beginScan = BeginScanningPeripheralInput.newBuilder().build();
			BeginScanningPeripheralInput.Reply.Builder scanReply = BeginScanningPeripheralInput.Reply.newBuilder();
			VDSRequests.Error.Builder error = VDSRequests.Error.newBuilder();
			// An initialized error builder means the server reported an error even though the
			// exchange itself succeeded; either case leaves the scan flag set but no timer
			// running.
			if (!MessageUtils.sendReceive(requestReplyPipe, beginScan, scanReply, error, Timeout.seconds(1)) || error.isInitialized()) {
				logger.error(format("Failed to begin scan for device %s. [%s] ", deviceId, error.getMessage()));
				return;
			}

			Timer timer = new Timer();
			// Polls the backend every scanningPeriodInMillis (100 ms by default), starting after
			// one period; the timer only ends through stopTimerAndScan.
			timer.scheduleAtFixedRate(new TimerTask() {

				private String prevScannedInput;

				@Override
				public void run() {
					// The pipe is fetched on every tick because the device can disconnect between
					// ticks; a null pipe or a stopped scan ends the timer in the else branch.
					AMessagePipeRequestReply requestReplyPipe = VDSManager.instance().getVDSClient().getSparseDeviceRequestReply(deviceId);
					if (requestReplyPipe != null && isScanning.get()) {
						// request the last scanned input
						GetLastScannedPeripheralInput getInput = GetLastScannedPeripheralInput.newBuilder().build();
						GetLastScannedPeripheralInput.Reply.Builder getInputReplyBuilder = GetLastScannedPeripheralInput.Reply.newBuilder();
						// reset the last scanned keyboard input in case the server fails to send one
						getInputReplyBuilder.clearLastScannedInput();
						// If no keyboard or gamepad input was captured by the backend, the reply is empty
						getInputReplyBuilder.clear();
						VDSRequests.Error.Builder scanError = VDSRequests.Error.newBuilder();
						if (!MessageUtils.sendReceive(requestReplyPipe, getInput, getInputReplyBuilder, scanError, Timeout.seconds(1))) {
							logger.error(format("Failed to scan input for device %s. [%s] ", deviceId, scanError.getMessage()));
							return;
						}

						String lastScannedInput = getInputReplyBuilder.getLastScannedInput();

						// Only a non-empty input counts as a fresh scan result; the builder was
						// cleared before the request, so a reply without input leaves it empty and
						// the tick does nothing.
						if (getInputReplyBuilder.isInitialized() && lastScannedInput != null && !lastScannedInput.isEmpty()) {
							// The backend keeps returning the last scanned input on every tick, so
							// an input equal to the previous one is skipped instead of being
							// validated, and the user asked, again every 100 ms.
							if (prevScannedInput != null && prevScannedInput.equals(lastScannedInput)) {
								// allow only to take new input
								return;
							}

							// The input is remembered before it is validated, so that the ticks
							// that come while the UI thread validates it do not validate it again.
							prevScannedInput = lastScannedInput;
							// The validation may ask the user and unbind another command, so it
							// and the model writes run on the UI thread.
							threadSync.asyncExec(() -> {
								Status status = validateKey(modelNode, requestReplyPipe, commandId, deviceId, lastScannedInput);
								statusBinding.set(status);

								// A CANCEL status (the user declined to override an existing mapping)
								// keeps the binding marked valid, so the cell shows no error; any
								// other failure marks it invalid and scanning continues.
								if (!status.isOk()) {
									isValidBinding.set(status.is(CANCEL));
									return;
								}

								// A successful input ends both the timer and the backend scan
								// before the model is written, so no later tick can apply a second
								// input.
								stopTimerAndScan(); // stop scan

								IPropertyValue pValue = modelNode.getPropertyMap().get(commandId);
								setNewInputForAction(pValue, commandId, lastScannedInput); // if valid, set value
								userChangeOccurred(modelNode, pValue);
							});
						}

						return;
					} else {
						// no connection to the device, or scanning was stopped
						stopTimerAndScan();
					}
				}

				// Cancelling the timer first prevents further ticks; isScanning is cleared last so
				// the progress indicator stays visible until the backend has been told to stop.
				private void stopTimerAndScan() {
					timer.cancel();
					isValidBinding.set(true);

					// stop scan upon getting reply or timing out
					StopScanningPeripheralInput stopScan = StopScanningPeripheralInput.newBuilder().build();
					StopScanningPeripheralInput.Reply.Builder stopScanReply = StopScanningPeripheralInput.Reply.newBuilder();
					VDSRequests.Error.Builder replyError = VDSRequests.Error.newBuilder();

					// get the pipe again, because maybe between scan and stopping scan we lost the connection
					AMessagePipeRequestReply requestReplyPipe = VDSManager.instance().getVDSClient().getSparseDeviceRequestReply(deviceId);
					if (requestReplyPipe != null) {
						MessageUtils.sendReceive(requestReplyPipe, stopScan, stopScanReply, replyError, Timeout.seconds(1));
					}
					isScanning.setValue(false);
				}

			}

			, scanningPeriodInMillis, scanningPeriodInMillis);
		}

		@Override
		public String toString() {
			return new StringBuilder("Node: ").append(node.getName()).append(" command: ").append(command).append(" scanning: ").append(isScanning.get()).append(" validBinding: ")
					.append(isValidBinding.get()).toString();
		}
	}

	class PeripheralElementFactory {
		PeripheralElement createPeripheral(IModelNode node, String commandId) {
			if (isKeyMousePeripheral(node)) {
				return new KeyMousePeripheralElement(node, commandId);
			} else {
				return new PeripheralElement(node, commandId);
			}
		}
	}

}
