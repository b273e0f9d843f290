/*
 * Builds the scheme panel of the peripheral key bindings editor: a label, a combo box of binding
 * schemes, and Reset, Save and Load buttons. It loads and saves scheme files through the VDS
 * client. createContent must run first: it lists predefined schemes, adds an empty Default when
 * none exists, selects the scheme stored in AppDataStorage, and sets isDirty by comparing the live
 * device settings with that scheme. Loading a scheme removes stale device settings and pushes the
 * file's bindings into the model node's binding properties; saving writes the device configuration
 * to a file. The label, the buttons and the combo share isDirty, which onUserChange raises and a
 * successful load or save clears.
 */
package com.soldarex.vdf.propertysheet.renderers;

import com.soldarex.controls.MLControls;
import com.soldarex.controls.MessageDialogFactory;
import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.vdf.core.AppDataStorage;
import com.soldarex.vdf.core.MLException;
import com.soldarex.vdf.core.VDSClient;
import com.soldarex.vdf.core.VDSManager;
import com.soldarex.vdf.core.comms.Timeout;
import com.soldarex.vdf.core.model.ActionBindingsScheme;
import com.soldarex.vdf.core.model.DeviceProperty;
import com.soldarex.vdf.core.model.PeripheralAction;
import com.soldarex.vdf.core.model.PeripheralActionBinding;
import com.soldarex.vdf.core.model.PeripheralActionConfiguration;
import com.soldarex.vdf.core.model.PeripheralActionModel;
import com.soldarex.vdf.propertysheet.model.command.bindings.PeripheralActionBindingNodeProperty;
import com.soldarex.vdf.propertysheet.model.command.bindings.PeripheralActionModelNodeType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import ml.cfg.ConfigurationSettings;

import org.eclipse.core.runtime.Path;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Control to navigate and load all schemes
 */
class PeripheralKeyBindingsSchemeControl {

	/**
	 * Serves as the only filter in the save dialog and as the first filter in the load dialog.
	 */
	public static final String SCHEME_FILE_EXTENSION = ".mlscheme";

	private static final String STYLECLASS_BINDING_SCHEME_VBOX_PER_DEVICE = "ml-binding-editor-scheme-vbox";
	private static final String STYLECLASS_BINDING_SCHEME_LABEL = "scheme-label";
	private static final String STYLECLASS_BINDING_SCHEME_BUTTON_HBOX = "button-hbox";

	private IModelNode modelNode;
	private Logger logger;
	private MessageDialogFactory dialogFactory;

	private MyComboBox schemeCombobox;

	private ObservableList<ActionBindingsScheme> schemeList = FXCollections.observableArrayList();
	/**
	 * Folder of the last predefined scheme saved under a new path. It seeds the file dialog's
	 * start folder and is null until the first such save.
	 */
	private String previousFileFolder;

	private Button saveButton;

	/**
	 * True while the live bindings differ from the current scheme. It drives the label asterisk,
	 * the enabling of Reset and Save, and the combo's user-changed style.
	 */
	private SimpleBooleanProperty isDirty = new SimpleBooleanProperty();

	/**
	 * Node type id, used as the device key for VDS client calls and AppDataStorage entries.
	 */
	private String sdevName;
	private String sdevLabel; // normal formal name
	
	/**
	 * Set around programmatic changes to the combo value or the scheme list, so the value listener
	 * does not start another loadScheme.
	 */
	private boolean disableComboboxAction;

	public PeripheralKeyBindingsSchemeControl(IModelNode modelNode, Logger logger, MessageDialogFactory dialogFactory) {
		this.modelNode = modelNode;
		this.sdevLabel = modelNode.getName();
		
		// Only checked when assertions are enabled; otherwise any node type's id becomes sdevName.
		assert (modelNode.getNodeType() instanceof PeripheralActionModelNodeType);
		this.sdevName = modelNode.getNodeType().getId();
		this.logger = logger;
		this.dialogFactory = dialogFactory;
	}

	public void createContent(Pane pane, Node referenceNode) {

		VBox mainVBox = new VBox();
		// Keeps the box's x position on referenceNode's left edge in scene coordinates, recomputed
		// whenever that node's bounds or transform change.
		mainVBox.layoutXProperty().bind(Bindings
				.createDoubleBinding(() -> referenceNode.getLocalToSceneTransform()
						.transform(referenceNode.getBoundsInLocal()).getMinX(),
						referenceNode.boundsInLocalProperty(), referenceNode.localToSceneTransformProperty()));
		mainVBox.getStyleClass().add(STYLECLASS_BINDING_SCHEME_VBOX_PER_DEVICE);
		pane.getChildren().add(mainVBox);

		// scheme label
		Label desc = new Label("Scheme");
		desc.getStyleClass().add(STYLECLASS_BINDING_SCHEME_LABEL);
		mainVBox.getChildren().add(desc);

		desc.textProperty().bind(Bindings.createStringBinding(() -> {
			return isDirty.get() ? "Scheme *" : "Scheme";
		}, isDirty));


		// create scheme combobox
		try {
			// If this throws, nothing is added, and the Default fallback below still leaves one
			// entry in the list.
			schemeList.addAll(ActionBindingsScheme.getPredefinedSchemes(sdevLabel));
		} catch (MLException e) {
			String msg = new StringBuilder()
					.append("Failed to get predefined schemes for device \"")
					.append(sdevName)
					.append("\"")
					.toString();
			logger.error(msg, e);
		}
		
		// If there is no "Default" scheme, add an empty one
		Optional<ActionBindingsScheme> defaultScheme = schemeList.stream()
				.filter(s -> s.name.equals("Default"))
				.findFirst();
		ActionBindingsScheme currentScheme;
		// Ensures that a scheme named Default exists, so the name fallback further down always
		// finds an entry.
		if ( !defaultScheme.isPresent() ) {
			currentScheme = ActionBindingsScheme.createEmptyDefault(sdevLabel);
			schemeList.add(currentScheme);
		}
		else currentScheme = defaultScheme.get();

		// If a scheme was stored previously, set it to current scheme
		String schemeValue = AppDataStorage.instance().getActionBindingScheme(sdevName);
		if ( schemeValue!=null ) {
			ActionBindingsScheme scheme;
			// setCurrentScheme stores file schemes by absolute path and predefined ones by name,
			// so absoluteness tells the two apart. A file scheme is appended without a duplicate
			// check.
			if ( new Path(schemeValue).isAbsolute() ) {
				// is a file path
				scheme = new ActionBindingsScheme(schemeValue);	
				schemeList.add(scheme);
			}
			else {
				Optional<ActionBindingsScheme> schemeOpt = schemeList.stream()
					.filter(s -> s.name.equals(schemeValue))
					.findFirst();

				// A stored name that is no longer among the schemes falls back to Default.
				if (!schemeOpt.isPresent()) {
					schemeOpt = schemeList.stream()
							.filter(s -> s.name.equals("Default"))
							.findFirst();
				}
				assert(schemeOpt.isPresent());
				scheme = schemeOpt.get();
			}
			currentScheme = scheme;
		}
		schemeCombobox = new MyComboBox(schemeList);
		// The value is set before the listener is attached, so the initial selection does not
		// trigger loadScheme.
		schemeCombobox.setValue(currentScheme);

		mainVBox.getChildren().add(schemeCombobox);
		schemeCombobox.prefWidthProperty().bind(mainVBox.widthProperty());
		// This one-way binding lets the combo's user-changed style follow isDirty.
		schemeCombobox.userChangedProperty().bind(isDirty);

		schemeCombobox.valueProperty().addListener((observable,oldValue,newValue) -> {
			if (!disableComboboxAction) {
				// oldValue is passed along so that a failed or declined switch can put the
				// previous selection back.
				loadScheme(newValue, oldValue);
			}
		});
		
		
		// create button
		HBox hbox = new HBox();
		mainVBox.getChildren().add(hbox);
		hbox.getStyleClass().add(STYLECLASS_BINDING_SCHEME_BUTTON_HBOX);

		Button button = new Button("Reset");
		hbox.getChildren().add(button);
		button.disableProperty().bind(isDirty.not());
		// Passing the current scheme as both arguments sends loadScheme down its reset path: it
		// asks to discard changes, then reloads the same file.
		button.setOnAction(e -> loadScheme(schemeCombobox.getValue(), schemeCombobox.getValue()));

		saveButton = new Button("Save");
		hbox.getChildren().add(saveButton);
		saveButton.disableProperty().bind(isDirty.not());
		saveButton.setOnAction(e -> saveScheme(schemeCombobox.getValue()));

		button = new Button("Load");
		hbox.getChildren().add(button);
		// A cancelled dialog does nothing. A chosen file becomes a scheme that loadScheme adds to
		// the list only if loading succeeds.
		button.setOnAction(e -> {
			String filePath = selectFile(false);
			if ( filePath==null )
				return;
			
			ActionBindingsScheme newScheme = new ActionBindingsScheme(filePath);
			loadScheme(newScheme, schemeCombobox.getValue());
		}
		);

		// Runs after the combo and buttons exist, so their isDirty bindings show the initial
		// state.
		initializeDirtyBit(currentScheme);
	}


	/**
	 * Computes isDirty for currentScheme. Without a file path (the empty Default), the device
	 * counts as dirty when any live setting name starts with Action-. Otherwise the live and file
	 * configurations are parsed against the same action model and compared with bindingsEqual. Any
	 * MLException marks the state dirty, so Reset and Save stay enabled.
	 */
	private void initializeDirtyBit(ActionBindingsScheme currentScheme) {
		VDSClient client = VDSManager.instance().getVDSClient();
		
		try {
			String sfile = currentScheme.filePath;
			
			PeripheralActionModel model = client.getPeripheralActionModel(sdevName, false);
			
			List<ConfigurationSettings.ConfigurationSetting> liveSettings = client.getDeviceConfigurations(sdevName, Timeout.typical());
			PeripheralActionConfiguration liveConfig = new PeripheralActionConfiguration(sdevName, model);
			liveConfig.parseFrom(liveSettings);
		
			if ( sfile==null ) {
				assert(currentScheme.name.equals("Default"));
				List<ConfigurationSettings.ConfigurationSetting> editableSettings = liveSettings.stream()
						.filter(setting -> setting.getName().startsWith("Action-"))
						.collect(Collectors.toList());
				isDirty.set(!editableSettings.isEmpty());
			}
			else {
				PeripheralActionConfiguration fileConfig = new PeripheralActionConfiguration(sdevName, model);
				List<ConfigurationSettings.ConfigurationSetting> fileSettings = client.loadDeviceConfigurationFile(sdevName, sfile);
				fileConfig.parseFrom(fileSettings);

				isDirty.set(!liveConfig.bindingsEqual(fileConfig));
			}
		} catch (MLException e) {
			String msg = new StringBuilder()
					.append("Failed to check if there is unsaved user changes to the bindings of device \"")
					.append(sdevLabel)
					.append("\"")
					.toString();
			logger.error(msg, e);

			isDirty.set(true);
		}
	}

	/**
	 * A predefined scheme is not overwritten. The user picks a new path and confirms any
	 * overwrite, and after a successful write that file becomes the current scheme. Other schemes
	 * are written back to their own filePath. A cancelled dialog or a refused overwrite returns
	 * before writing, and isDirty stays set.
	 */
	private void saveScheme(ActionBindingsScheme scheme){
		String filePath = scheme.filePath;
		boolean savePredefined = false;
		
		if ( scheme.isPredefined ) {
			filePath = selectFile(true);
			if ( filePath == null)
				return;

			if ( new Path(filePath).toFile().exists() ) {
				if ( !dialogFactory.openQuestion("Overwrite Scheme", 
						new StringBuilder()
						.append("Are you sure you want to overwrite the existing scheme \"")
						.append(filePath)
						.append("\"?")
						.toString()) ) {
					return;
				}
			}
			savePredefined = true;

			// Remembers the chosen folder so the next file dialog opens there.
			previousFileFolder = new Path(filePath).removeLastSegments(1).toString();
		}
		
		try {
			saveSchemeFile(filePath);
		} catch (MLException e) {
			String msg = new StringBuilder()
					.append("Failed to save scheme file:\n")
					.append(filePath)
					.toString();
			// On failure isDirty stays true, which is how loadScheme learns that its save attempt
			// did not succeed.
			dialogFactory.openError("Save Scheme", msg, e);
			logger.error(msg);
			return;
		}

		if ( savePredefined ) {
			ActionBindingsScheme newScheme = new ActionBindingsScheme(filePath);
			addNewScheme(newScheme);
			setCurrentScheme(newScheme);
		}
	}

	/**
	 * Returns the chosen path, or null when the dialog is cancelled. Saving offers only the scheme
	 * extension, while loading also accepts .json files.
	 */
	private String selectFile(boolean toSave) {
		FileDialog diag = new FileDialog(Display.getCurrent().getActiveShell(), toSave ? SWT.SAVE : SWT.OPEN);

		diag.setText(toSave ? "Specify a file to store the changed scheme" : "Select a scheme file to load");
		if ( toSave ) {
			diag.setFilterNames(new String[] {"Bindings Scheme (*" + SCHEME_FILE_EXTENSION + ")"});
			diag.setFilterExtensions(new String[] {"*" + SCHEME_FILE_EXTENSION});
		}
		else {
			diag.setFilterNames(new String[] {"Bindings Scheme (*" + SCHEME_FILE_EXTENSION + ")", "Bindings Scheme (*.json)"});
			diag.setFilterExtensions(new String[] {"*" + SCHEME_FILE_EXTENSION, "*.json"});
		}
		diag.setFilterPath(previousFileFolder);

		String filePath = diag.open();
		if ( filePath==null )
			return null;
		
		return filePath;
	}

	/**
	 * Adds scheme unless an equal one is already listed. A listed entry with the same name but a
	 * different filePath is replaced. For example, a scheme named X at path A is dropped when a
	 * scheme named X at path B arrives, so the list then holds one X.
	 */
	private void addNewScheme(ActionBindingsScheme scheme) {
		if ( schemeList.contains(scheme) )
			return;
		
		Optional<ActionBindingsScheme> sOpt = schemeList.stream()
				.filter(s -> s.name.equals(scheme.name))
				.findFirst();

		if ( sOpt.isPresent() && !scheme.filePath.equals(sOpt.get().filePath) ) {
			// if there is a previous one, remove it
			disableComboboxAction = true;
			schemeList.remove(sOpt.get());
			disableComboboxAction = false;
		}
		
		schemeList.add(scheme);
	}
	
	/**
	 * Same scheme with no changes does nothing; same scheme with changes asks to discard them.
	 * Switching schemes while dirty offers to save the old scheme first; if that save fails or is
	 * cancelled, the old scheme stays. On load failure the old scheme is shown again and the dirty
	 * flag is checked again against it.
	 */
	private void loadScheme(ActionBindingsScheme newS, ActionBindingsScheme oldS) {
		if ( newS.equals(oldS) ) {
			if ( !isDirty.get() )
				return;
			if ( !dialogFactory.openQuestion("Reset Scheme", 
					new StringBuilder()
					.append("Are you sure you want to discard unsaved changes to the scheme \"")
					.append(newS.name)
					.append("\"?")
					.toString()) ){
				return;
			}
		}
		else if ( isDirty.get() ) {
			if ( dialogFactory.openQuestion("Load Scheme", 
					new StringBuilder()
					.append("There are unsaved changes to the scheme \"")
					.append(oldS)
					.append("\".\nSave changes?")
					.toString()) )
			{
				saveScheme(oldS);
				// a save that failed or was cancelled leaves the changes unsaved
				if ( isDirty.get() ) {
					setCurrentScheme(oldS);
					return;
				}
			}
		}
		
		try {
			loadSchemeFile(newS);
		} catch (MLException e) {
			// MessageFormat treats a single quote as an escape, so the doubled quotes print as one
			// quote around each value.
			String msg = MessageFormat.format("Failed to load scheme ''{0}'' for device ''{1}''", newS, sdevLabel);
			logger.error(msg, e);
			dialogFactory.openError("Load Scheme", msg, e);

			// A reset never moved the selection, so only a switch to another scheme needs
			// restoring.
			if ( !newS.equals(oldS) )
				setCurrentScheme(oldS);
			// The device may already have been changed before the exception, so the dirty state is
			// recomputed from the live settings rather than kept.
			initializeDirtyBit(oldS);
			return;
		}
		
		// The device now matches newS, so there is nothing unsaved.
		isDirty.set(false);
	
		// A scheme picked from the list is already present and is not added twice; a newly loaded
		// file is appended.
		addNewScheme(newS);
		setCurrentScheme(newS);
		
		// refresh the properties to show new bindings in property sheet
		AppDataStorage.instance().setDeviceConfigurationChanged(sdevName, true);
	
	}

	/**
	 * Changes the selection without firing loadScheme, then persists it: predefined schemes by
	 * name and others by file path, the form that createContent reads back. A storage failure only
	 * shows a warning; the selection keeps its new value.
	 */
	private void setCurrentScheme(ActionBindingsScheme scheme) {
		disableComboboxAction = true;
		schemeCombobox.setValue(scheme);
		disableComboboxAction = false;

		String schemeValue;
		if ( scheme.isPredefined )
			schemeValue = scheme.name;
		else {
			schemeValue = scheme.filePath;
		}
		
		try {
			AppDataStorage.instance().storeActionBindingScheme(sdevName, schemeValue);
		}
		catch (MLException e) {
			String msg = MessageFormat.format("Failed to save scheme \"{0}\" for device {1}\".", 
					scheme,
					sdevLabel);
			dialogFactory.openWarning("Store Scheme", msg);
			logger.warning(msg, e);
		}
	}
	
	/**
	 * Fails on a disconnected client before anything on the device changes. Otherwise it reads the
	 * scheme file and parses it against the device's action model, writes any ActionInputLabels
	 * setting to the device first, and then applies the bindings through setActionBinding.
	 */
	private void loadSchemeFile(ActionBindingsScheme scheme) throws MLException {
		VDSClient client = VDSManager.instance().getVDSClient();
		if (!client.isConnected()) {
			throw new MLException("Connection to ML Remote server was lost.");
		}
		
		String filePath = scheme.filePath;

		PeripheralActionModel model = client.getPeripheralActionModel(sdevName, false);
		List<ConfigurationSettings.ConfigurationSetting> settingsFromFile = client.loadDeviceConfigurationFile(sdevName, filePath);
		
		
		PeripheralActionConfiguration fileConfig = new PeripheralActionConfiguration(sdevName, model);
		fileConfig.parseFrom(settingsFromFile);
		
		// load input label, if there is any in this scheme file.
		List<ConfigurationSettings.ConfigurationSetting> labelSettings = settingsFromFile.stream()
				.filter(cs -> cs.getName().equals("ActionInputLabels"))
				.collect(Collectors.toList());
		if ( !labelSettings.isEmpty() ) {
			// The assertion only runs with assertions enabled; otherwise every matching setting is
			// sent.
			assert(labelSettings.size()==1);
			client.setDeviceConfigurations(sdevName, labelSettings, null);
		}
		

		setActionBinding(fileConfig);
	}
	

	
	/**
	 * Clears the device's existing bindings, then hands config to the model node. One removal call
	 * drops three groups of settings: those for unknown actions in config, those of model actions
	 * that config does not reference, and any live setting whose name contains KeyCode-, Button-
	 * plus digits, or Axis- plus digits.
	 */
	private void setActionBinding(PeripheralActionConfiguration config) throws MLException {
		VDSClient client = VDSManager.instance().getVDSClient();
		
		Set<String> propsSeen = new HashSet<>();		
		List<String> propsToRemove = new ArrayList<>();

		// First, go through the actions referenced in fileConfig:
		// unknown ones are removed, the others are remembered
		for ( PeripheralAction action : config.getReferencedActions() ) {
			// if fileConfig has the referenced action but it does not have it in model, that action is unknown
			if ( action.isUnknown() ) {
				propsToRemove.add(action.getSettingName());
			}
			else {
				propsSeen.add(action.getSettingName());
			}
		}	
		
		//
		// Second, remove anything left in PeripheralActionModel if 
		// it has this action for full list of possible settings.
		// This ensures the live config should not have user bindings any more.
		for ( PeripheralAction action : config.getModel().getActions() ) {
			// Unknown actions went into propsToRemove rather than propsSeen, so they can be listed
			// twice; every model action that config does not reference is listed here.
			if ( !propsSeen.contains(action.getSettingName()) ) {
				propsToRemove.add(action.getSettingName());
			}
		}

		// Third, remove the other leftover key, button and axis settings, including array properties.
		List<ConfigurationSettings.ConfigurationSetting> liveSettings = client.getDeviceConfigurations(sdevName, null);
		for ( ConfigurationSettings.ConfigurationSetting setting : liveSettings ) {
			// matches() needs the whole name to match, so the surrounding .* let the pattern sit
			// anywhere in the name. For example, Foo-Button-12 matches, while Button-A does not.
			if ( setting.getName().matches(".*(KeyCode-|Button-\\d+|Axis-\\d+).*") )
				propsToRemove.add(setting.getName());
		}

		logger.debug(new StringBuilder().append("Removing settings: ").append(String.join("\n", propsToRemove)).toString());
		
		client.removeDeviceConfigurations(sdevName, propsToRemove, null);
		
		

		// set property value in model node.
		for ( IPropertyValue pValue : modelNode.getPropertyMap().values() ) {
			INodeTypeProperty type = pValue.getNodeTypeProperty();
			// Every binding property receives the same config, before its value is set in
			// setForUIAndBackend.
			if ( type instanceof PeripheralActionBindingNodeProperty )
				( (PeripheralActionBindingNodeProperty)type ).setActionConfiguration(config);
		}
		setForUIAndBackend(config);
	}

	// set the binding values of the PropertyValues of modelNode.
	private void setForUIAndBackend(PeripheralActionConfiguration config) throws MLException {
		for ( String propKey : modelNode.getPropertyMap().keySet() ) {
			IPropertyValue property = modelNode.getPropertyMap().get(propKey);
			
			if ( propKey.equals("name") )
				continue;
			
			// set properties of peripheral action bindings
			INodeTypeProperty nodeProperty = property.getNodeTypeProperty();
			if ( nodeProperty instanceof PeripheralActionBindingNodeProperty ) {
				// The value is cleared first, so an action with no binding in config ends up empty
				// rather than keeping its old value.
				property.getObjectProperty().set(null);
				if ( config != null ) {
					// The property key serves as the action key in the model; a key with no
					// matching action leaves the value null.
					PeripheralAction action = config.getModel().getAction(propKey);
					if ( action != null ) {
						PeripheralActionBinding []bindings = config.getBindingsForAction(action);
						if ( bindings!=null && bindings.length>0 )
							property.getObjectProperty().set(bindings[0]);
					}
				}
			}
		}	
	}
	
	
	/**
	 * Points the device's ActiveConfigurationPath at filePath, then asks the client to save the
	 * device configuration to that file. isDirty is cleared only if both calls succeed.
	 */
	private void saveSchemeFile(String filePath) throws MLException {
		VDSClient client = VDSManager.instance().getVDSClient();
		if ( !client.isConnected() ) {
			throw new MLException("Connection to ML Remote server has lost.");
		}
		
		// save file path first
		setActiveConfigurationPath(sdevName, filePath);
	
		client.saveDeviceConfigurationFile(sdevName, filePath);
	
		isDirty.set(false);
	}
	
	/**
	 * Marks unsaved changes: it enables Reset and Save, adds the asterisk to the label, and sets
	 * the combo's user-changed style.
	 */
	void onUserChange() {
		isDirty.set(true);
	}

	
	private void setActiveConfigurationPath(String sdevName, String filePath) throws MLException {
		DeviceProperty prop = new DeviceProperty("ActiveConfigurationPath", ConfigurationSettings.Variant.ValueCase.STR, filePath);
		VDSClient client = VDSManager.instance().getVDSClient();
		client.setDeviceProperties(sdevName, new DeviceProperty [] {prop});
	}
	
	
	/**
	 * Combo box whose user-changed CSS pseudo-class follows userChanged, so stylesheets can flag
	 * unsaved edits. It passes itself to MLControls.hookComboBox on creation.
	 */
	static class MyComboBox extends ComboBox<ActionBindingsScheme> {

		private static PseudoClass CHANGED_STATE = PseudoClass.getPseudoClass("user-changed");
	    
	    private SimpleBooleanProperty userChanged = new SimpleBooleanProperty();

		public MyComboBox(ObservableList<ActionBindingsScheme> items) {
			super(items);

			userChanged.addListener((observable,oldValue,newValue)-> pseudoClassStateChanged(CHANGED_STATE, newValue));
			
			MLControls.hookComboBox(this);
		}
		
		/**
		 * Returned as the property itself so createContent can bind it to isDirty. Once bound, it
		 * cannot be set directly.
		 */
		SimpleBooleanProperty userChangedProperty() {
	        return userChanged;
	    }
	}
}
