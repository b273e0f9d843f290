/*
 * Builds properties from a bare id path and type through two helpers and hands them to the static
 * checks of PropertiesModel, which take the property and return a boolean. The other tests share
 * no state: each builds its own schema, validator or model. The last test reads the model resource
 * from the test class path and extends it in place with the enumerations. It then checks every
 * view model's property ids against that one model.
 */
package com.soldarex.vdf.propertysheet;

import static org.junit.jupiter.api.Assertions.*;

import com.soldarex.uidesigner.properties.IViewModelProvider;
import com.soldarex.uidesigner.properties.ValidatorFactory;
import com.soldarex.uidesigner.rcp.component.components.INodeTypeProperty;
import com.soldarex.uidesigner.rcp.component.model.ModelInfo;
import com.soldarex.uidesigner.rcp.component.types.IStructType;
import com.soldarex.uidesigner.rcp.component.types.IType;
import com.soldarex.uidesigner.rcp.component.types.impl.*;
import com.soldarex.uidesigner.rcp.document.node.PropertyValue;
import com.soldarex.vdf.core.model.EnumDeviceProperty;
import com.soldarex.vdf.propertysheet.model.PropertiesModel;
import com.soldarex.vdf.propertysheet.model.SparseDeviceNodeProperty;
import com.soldarex.vdf.propertysheet.model.VDFModelEnumExtender;
import com.soldarex.vdf.propertysheet.model.renderer.*;
import com.soldarex.vdf.propertysheet.model.validation.*;
import com.soldarex.vdf.propertysheet.viewmodel.*;

import java.time.format.DateTimeParseException;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;

import ml.cfg.ConfigurationSettings.ConfigurationProperty;
import ml.cfg.ConfigurationSettings.Enumeration;
import ml.cfg.ConfigurationSettings.Variant;
import ml.cfg.ConfigurationSettings.Variant.ValueCase;

import org.eclipse.fx.ui.services.theme.Stylesheet;
import org.junit.jupiter.api.Test;

/**
 * The PropertiesModel predicates on the id path shapes their comments give, the playback time
 * converter, the validator factories at and past their bounds, and the bundle's files.
 */
public class PropertySheetTest {

	/**
	 * The first constructor argument is null here. An empty varargs gives an empty id path, which
	 * the too-short case relies on.
	 */
	static INodeTypeProperty property(IType type, String... idPath) {
		return new MProperty(null, List.of(idPath), type);
	}

	/**
	 * FLOAT is fixed as the type, so among these cases only the id path varies.
	 */
	static INodeTypeProperty floatAt(String... idPath) {
		return property(BuiltInType.FLOAT, idPath);
	}

	@Test
	void predicates() {
		// The orientation may sit below a leading segment such as "head", but a "position" member
		// of a transform does not count.
		assertTrue(PropertiesModel.isTransformOrientationMember(floatAt("head", "transform", "orientation", "y")));
		assertFalse(PropertiesModel.isTransformOrientationMember(floatAt("transform", "position", "y")));
		assertTrue(PropertiesModel.isTransformWithScaleOrientationMember(floatAt("transform_with_scale", "orientation", "z")));
		// The same path counts as a vec3 member only when the first constructor argument is a
		// property of a struct type with id "vec3". The next assertion passes none and expects
		// false.
		assertTrue(PropertiesModel.isVec3Member(new MProperty(property(new MStructType("vec3", id -> null), "fixation"), List.of("fixation", "x"), BuiltInType.FLOAT)));
		assertFalse(PropertiesModel.isVec3Member(floatAt("fixation", "x")));
		// The same "position", "x" tail passes under a controller and fails under a hand, so the
		// first segment decides.
		assertTrue(PropertiesModel.isInputControllerPosition(floatAt("left_controller", "position", "x")));
		assertFalse(PropertiesModel.isInputControllerPosition(floatAt("left_hand", "position", "x")));
		assertTrue(PropertiesModel.isGestureHandCenterMember(floatAt("right_hand", "hand_center_normalized", "y")));
		// Under touchpad_gesture the pos_and_force members count and angle does not.
		assertTrue(PropertiesModel.isInputControllerGestureNormalizedFloat(floatAt("left_controller", "touchpad_gesture", "pos_and_force", "x")));
		assertFalse(PropertiesModel.isInputControllerGestureNormalizedFloat(floatAt("left_controller", "touchpad_gesture", "angle")));
		assertTrue(PropertiesModel.isEyeTrackingConfidence(floatAt("state", "left_center_confidence")));
		// Both the struct type id and an index segment between "targets" and "status" are present.
		// The three-segment path without the index is rejected below.
		assertTrue(PropertiesModel.isImageTrackerTargetStatus(property(new MStructType("MLImageTrackerTargetStatus", id -> null), "targets", "0", "status")));
		// Selection is decided by the list type: the same id with a STRING type is rejected.
		assertTrue(PropertiesModel.isSelection(property(new MListType("selectionList", "transform_with_scale", id -> null), "selection")));
		assertFalse(PropertiesModel.isSelection(property(BuiltInType.STRING, "selection")));
		assertTrue(PropertiesModel.isRecordingPlaybackProgress(property(new MStructType("RecordingPlaybackProgress", id -> null), "playbackProgress")));
		// too short
		assertFalse(PropertiesModel.matchesLastIdPathSegment(floatAt(), "confidence"));
		// Each of these lacks a segment the accepted shape has: no transform above orientation, no
		// controller or position above x, no index between targets and status.
		assertFalse(PropertiesModel.isTransformOrientationMember(floatAt("orientation", "y")));
		assertFalse(PropertiesModel.isInputControllerPosition(floatAt("x")));
		assertFalse(PropertiesModel.isImageTrackerTargetStatus(property(new MStructType("MLImageTrackerTargetStatus", id -> null), "targets", "status")));
	}

	@Test
	void playbackTime() {
		// The fields are minutes, seconds and milliseconds: 1 × 60000 + 2 × 1000 + 3 = 62003,
		// returned as a double.
		assertEquals(62003.0, PropertiesModel.playbackStringToMillisConverter.apply("01:02:003"));
		// Unpadded fields are rejected with the java.time parse exception rather than read as 1, 2
		// and 3.
		assertThrows(DateTimeParseException.class, () -> PropertiesModel.playbackStringToMillisConverter.apply("1:2:3"));
	}

	/** A device enum's default is the schema's, not the first value */
	@Test
	void enumDefault() throws Exception {
		// Mode_3DOF is the first value, so a default of Mode_6DOF can only come from the schema.
		Enumeration modes = Enumeration.newBuilder().setName("Mode").addValue("Mode_3DOF").addValue("Mode_6DOF").build();
		ConfigurationProperty schema = ConfigurationProperty.newBuilder().setName("mode").setType("Mode").setDefault(Variant.newBuilder().setStr("Mode_6DOF")).build();
		// The fourth argument is Mode_3DOF here and Mode_6DOF in the schema-less property below,
		// and neither result follows it.
		SparseDeviceNodeProperty mode = new SparseDeviceNodeProperty(new EnumDeviceProperty("mode", modes, ValueCase.STR, "Mode_3DOF"), schema, new ModelInfo());
		assertEquals("Mode_6DOF", mode.getDefaultValue());
		// without a schema, the type's default
		assertEquals("Mode_3DOF", new SparseDeviceNodeProperty(new EnumDeviceProperty("mode", modes, ValueCase.STR, "Mode_6DOF"), null, new ModelInfo()).getDefaultValue());
	}

	/**
	 * Checks a factory both ways: it applies to a float property at the path and declines a null
	 * value, and its validator accepts both bounds and rejects 0.001 beyond either. For -1..1 that
	 * means -1 and 1 pass, while -1.001 and 1.001 fail.
	 */
	static void assertRange(ValidatorFactory factory, float min, float max, String... idPath) throws Exception {
		assertTrue(factory.isApplicable(List.of(), new PropertyValue(floatAt(idPath), new SimpleObjectProperty<>())));
		assertFalse(factory.isApplicable(List.of(), null));
		// The factory gives only a class, so the validator is made by reflection, which needs a
		// public no-argument constructor.
		var validator = factory.getValidatorClass().getConstructor().newInstance();
		// The max is passed widened to double while the others stay float, so the validator must
		// accept both boxed types. The four outcomes are compared as one list, so a failure shows
		// which case broke.
		assertEquals(List.of(true, true, false, false), List.of(validator.validate(min).isOk(), validator.validate((double) max).isOk(),
				validator.validate(min - 0.001f).isOk(), validator.validate(max + 0.001f).isOk()));
	}

	@Test
	void validatorFactories() throws Exception {
		// Hand-center members are given the -1..1 factory and a controller's trigger the 0..1
		// factory.
		assertRange(new MinusOneToOneRangeValidatorFactory(), -1f, 1f, "left_hand", "hand_center_normalized", "x");
		assertRange(new ZeroToOneRangeValidatorFactory(), 0f, 1f, "right_controller", "trigger_normalized");
	}

	/**
	 * The model (with the enumerations the extender adds) has a member for each property a view
	 * model names; the stylesheets are found.
	 */
	@Test
	void bundleFiles() throws Exception {
		ModelInfo model = ModelInfo.load(PropertySheetTest.class.getResource("/model/vdf.model"));
		// extend changes the loaded model itself, so the lookups below see the enumerations it
		// adds.
		new VDFModelEnumExtender().extend(model);
		for (IViewModelProvider viewModel : List.of(new EyeTrackingStateViewModel(), new EyeTrackingViewModel(), new HandViewModel(),
				new HandsViewModel(), new HeadTrackingViewModel(), new ImageTargetViewModel(), new ImageTrackingViewModel(),
				new InputControllerTouchpadGestureViewModel(), new InputControllerViewModel(), new InputControllersViewModel(),
				new RecorderViewModel(), new SelectionViewModel(), new TransformAndScaleViewModel(), new Vec3ViewModel())) {
			// The cast requires each view model's type id to name a struct type in the model. The
			// failure message is the type id and the property id joined by a dot.
			IStructType type = (IStructType) model.getType(viewModel.getTypeId());
			viewModel.getPropertyIds().forEach(id -> assertNotNull(type.getMemberType(id), viewModel.getTypeId() + "." + id));
		}
		for (Stylesheet stylesheet : List.of(new VirtualDeviceDarkStylesheet(), new VirtualDeviceLightStylesheet(), new VirtualDeviceLegacyStylesheet())) {
			// The theme is a lambda that answers only "theme.dark". The light and legacy
			// stylesheets must give a non-null URL for it too.
			assertNotNull(stylesheet.getURL(() -> "theme.dark"));
		}
	}
}
