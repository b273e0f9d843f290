/*
 * Decides, for each property value, whether its editor is read-only, and returns an observable
 * boolean rather than a fixed answer. getReadOnlyProperty tests the property's id path and type in
 * a fixed order: image tracker status, scale, bare selection, selection type, anything under
 * transform_with_scale, and playback progress. After those come controller and head-tracking
 * rules, and finally the inherited default. Two injected setters keep the selection and
 * scalability flags current. Properties that receive the shared flags or bindings re-evaluate as
 * those inputs change, while the constant answers never change.
 */
package com.soldarex.vdf.propertysheet.renderers;

import com.soldarex.uidesigner.properties.impl.ReadOnlyServiceImpl;
import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.accessor.IModelNodeAccessor;
import com.soldarex.uidesigner.rcp.document.utils.PropertyUtils;
import com.soldarex.vdf.core.VDSManager;
import com.soldarex.vdf.propertysheet.model.PropertiesModel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.inject.Inject;
import javax.inject.Named;

import ml.sd.Input;

import org.eclipse.e4.core.di.annotations.Optional;

/**
 * The read only service.
 *
 */
public class VDFReadOnlyService extends ReadOnlyServiceImpl {

	// these properties determine scalabilty of property
	//a value of true means property will set to read only
	private BooleanProperty selectionReadonly = new SimpleBooleanProperty(false);
	/**
	 * True when the selection is not scalable or scalability is unknown.
	 */
	private BooleanProperty scalableReadonly = new SimpleBooleanProperty(false);
	/**
	 * Read-only if either flag is set; for example, a non-empty selection that is not scalable
	 * still yields true.
	 */
	private BooleanBinding scalableSelectionReadonly = selectionReadonly.or(scalableReadonly);

	/**
	 * Expects the controller's "connected" value to be a non-null Boolean; anything else fails
	 * with an exception on the cast or unboxing.
	 */
	boolean isControllerDisconnected(String controllerName, IPropertyValue propertyValue) {
		IModelNode node = PropertyUtils.getNode(propertyValue);
		IModelNodeAccessor accessor = node.getAccessor();
		return !(Boolean) accessor.getProperty(controllerName, "connected");
	}

	/**
	 * Expects a non-null "dof" string and compares it with the name of the
	 * three-degrees-of-freedom enum constant.
	 */
	boolean isController3DOF(String controllerName, IPropertyValue propertyValue) {
		IModelNode node = PropertyUtils.getNode(propertyValue);
		IModelNodeAccessor accessor = node.getAccessor();
		String dofType = (String) accessor.getProperty(controllerName, "dof");
		return dofType.equals(Input.MLInputControllerDof.MLInputControllerDof_3.name());
	}

	@Override
	public BooleanExpression getReadOnlyProperty(IPropertyValue propertyValue) {
		if (PropertiesModel.isImageTrackerTargetStatus(propertyValue.getNodeTypeProperty())) {
			return new SimpleBooleanProperty(true);
		} else if (isScaleProperty(propertyValue)) {
			return scalableSelectionReadonly;
		} else if (isSelectionProperty(propertyValue)) {
			return new SimpleBooleanProperty(true);
		} else if (isSelectionTypeProperty(propertyValue)) {
			return new SimpleBooleanProperty(true);
		} else if (isMultiSelectionProperty(propertyValue)) {
			return selectionReadonly;
		} else if(PropertiesModel.isRecordingPlaybackProgress(propertyValue.getNodeTypeProperty())){
			return new SimpleBooleanProperty(true);
		} else {
			INodeTypeProperty nodeTypeProperty = propertyValue.getNodeTypeProperty();
			IModelNode modelNode = PropertyUtils.getNode(propertyValue);
			// The first matching controller name anywhere in the path wins, and left is tested
			// before right.
			String controllerName = getControllerName(nodeTypeProperty);
			// controller properties should only be read-only when controller not connected,
			// except the connected property itself should not become read-only
			if (controllerName == null || PropertiesModel.matchesLastIdPathSegment(nodeTypeProperty, "connected")) {
				if(PropertiesModel.isTransformOrientationMember(propertyValue.getNodeTypeProperty()) || PropertiesModel.isTransformPositionMember(propertyValue.getNodeTypeProperty())){
					// head tracking transform is read-only while the graphics contract is its only mapped channel
					if ("HeadTracking".equals(modelNode.getNodeType().getId())) {
						// Recomputed whenever the session's mapped producer channels change. The
						// result is true only when the sparse device's channel set is exactly
						// {"Graphics Contract"}, so {"Graphics Contract", "Other"} gives false.
						return Bindings.createBooleanBinding(()->{
							Map<String, Set<String>> mappedChannels = VDSManager.instance().getSession().getMappedProducerChannels();
							Set<String> channels=mappedChannels.get("ML1GraphicsViewSparseDevice");
							if (channels != null && channels.size()==1 && channels.contains("Graphics Contract")) {
								return true;
							}
							return false;
						}, VDSManager.instance().getSession().mappedProducerChannelsProperty());
					}
				}
				return super.getReadOnlyProperty(propertyValue);
			}
			// The lambdas re-read the values through the accessor, so these observables serve only
			// as dependencies that trigger re-evaluation.
			ObjectProperty<Object> ctrlConnectedProperty = PropertyUtils.getPropertyValueByIdPath(modelNode, controllerName, "connected").getObjectProperty();
			if (PropertiesModel.isInputControllerPosition(nodeTypeProperty)) {
				ObjectProperty<Object> ctrlDofProperty = PropertyUtils.getPropertyValueByIdPath(modelNode, controllerName, "dof").getObjectProperty();
				// A position is read-only when the controller is disconnected or has three degrees
				// of freedom, so a connected 3DOF controller still locks it.
				return Bindings.createBooleanBinding(() -> isControllerDisconnected(controllerName, propertyValue) || isController3DOF(controllerName, propertyValue), ctrlDofProperty, ctrlConnectedProperty);
			} else {
				return Bindings.createBooleanBinding(() -> isControllerDisconnected(controllerName, propertyValue), ctrlConnectedProperty);
			}
		}
	}

	/**
	 * Matches any path rooted at transform_with_scale, including the root alone, so it must stay
	 * after the more specific scale and type checks.
	 */
	private boolean isMultiSelectionProperty(IPropertyValue propertyValue) {
		List<String> idPath = propertyValue.getNodeTypeProperty().getIdPath();
		if (idPath.size() > 0 && "transform_with_scale".equals(idPath.get(0))) {
			return true;
		}
		return false;
	}

	private String getControllerName(INodeTypeProperty property) {
		if (property.getIdPath().contains("left_controller")) {
			return "left_controller";
		}
		if (property.getIdPath().contains("right_controller")) {
			return "right_controller";
		}
		return null;
	}

	private boolean isSelectionTypeProperty(IPropertyValue propertyValue) {
		List<String> idPath = propertyValue.getNodeTypeProperty().getIdPath();
		if (!idPath.isEmpty()) {
			// Either transform_with_scale/type, or a type segment at depth three under selection,
			// such as [selection, x, type].
			if ("transform_with_scale".equals(idPath.get(0)) && idPath.size() > 1 && idPath.get(1).equals("type")) {
				return true;
			} else if ("selection".equals(idPath.get(0)) && idPath.size() > 2 && idPath.get(2).contentEquals("type")) {
				return true;
			}
		}
		return false;
	}

	private boolean isScaleProperty(IPropertyValue propertyValue) {
		List<String> idPath = propertyValue.getNodeTypeProperty().getIdPath();
		if (!idPath.isEmpty()) {
			// Besides the scale segment, the path needs at least one further segment, so the bare
			// scale struct does not match.
			if ("transform_with_scale".equals(idPath.get(0)) && idPath.size() > 2 && idPath.get(1).equals("scale")) {
				return true;
			} else if ("selection".equals(idPath.get(0)) && idPath.size() > 3 && idPath.get(2).equals("scale")) {
				return true;
			}
		}
		return false;
	}

	private boolean isSelectionProperty(IPropertyValue propertyValue) {
		// Matches only the single-segment path [selection]; the List comparison is element by
		// element, so the path's list type does not matter.
		return Collections.singletonList("selection").equals(propertyValue.getNodeTypeProperty().getIdPath());
	}

	/**
	 * sets the selected nodes using the injection manager
	 *
	 * @param selection
	 *            in the scenegraph
	 */
	@Inject
	public void setSelectedNodes(@Optional @Named("VRSelectedNodes") List<Long> selection) {
		// When the selection is absent or empty, properties bound to selectionReadonly become
		// read-only.
		selectionReadonly.set(selection == null || selection.isEmpty());
	}

	/**
	 * sets the selected nodes scalability using the injection manager
	 *
	 * @param scalable
	 *            the selected node scalability for the transform component
	 */
	@Inject
	public void setSelectedNodesScalable(@Optional @Named("VRSelectionScalable") Boolean scalable) {
		// When scalability is absent or false, scale properties become read-only.
		scalableReadonly.set(scalable == null || !scalable);
	}

}
