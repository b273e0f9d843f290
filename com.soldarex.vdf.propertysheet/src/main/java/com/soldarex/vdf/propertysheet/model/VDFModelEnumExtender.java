/*
 * When a model resource URL ends with "vdf.model", registers an enumeration type for each of a
 * fixed set of platform enums plus SharedKeypose. extend collects one EnumConfig per enum,
 * choosing which constants go in and in what order. Then each config turns itself into an
 * EnumerationType and registers it on the IModelInfo under the enum's simple class name.
 * Enumerator ids are the constant names. Labels are the title-cased text after the last
 * underscore.
 */
package com.soldarex.vdf.propertysheet.model;

import com.soldarex.uidesigner.rcp.common.utils.StringUtils;
import com.soldarex.uidesigner.rcp.component.IModelExtender;
import com.soldarex.uidesigner.rcp.component.gen.types.EnumerationType;
import com.soldarex.uidesigner.rcp.component.gen.types.Enumerator;
import com.soldarex.uidesigner.rcp.component.gen.types.TypesFactory;
import com.soldarex.uidesigner.rcp.component.model.IModelInfo;
import com.soldarex.uidesigner.rcp.component.types.impl.MEnumerationType;
import com.soldarex.vdf.core.model.SharedKeypose;

import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import ml.sd.EyeTracking;
import ml.sd.HeadTracking;
import ml.sd.ImageTracking;
import ml.sd.Input;

import org.eclipse.core.runtime.CoreException;
import org.osgi.service.component.annotations.Component;

/**
 * Registers enumeration types for the vdf.model.
 *
 */
@Component
public class VDFModelEnumExtender implements IModelExtender {

	@Override
	public boolean isApplicable(URL url) {
		// A null URL is not applicable; otherwise only the string ending is checked.
		if (url != null && url.toString().endsWith("vdf.model")) {
			return true;
		}
		return false;
	}

	@Override
	public void extend(IModelInfo modelInfo) throws CoreException {
		List<EnumConfig> configuration = new LinkedList<EnumConfig>();
		configuration.add(new EnumConfig(Arrays.asList(Input.MLInputControllerType.values())));
		configuration.add(new EnumConfig(Arrays.asList(Input.MLInputControllerDof.values())));
		configuration.add(new EnumConfig(Arrays.asList(HeadTracking.MLHeadTrackingError.values())));
		configuration.add(new EnumConfig(Arrays.asList(HeadTracking.MLHeadTrackingMode.values())));
		configuration.add(new EnumConfig(Arrays.asList(EyeTracking.MLEyeTrackingError.values())));
		configuration.add(new EnumConfig(Arrays.asList(EyeTracking.MLEyeTrackingCalibrationStatus.values())));
		// The gesture type and direction enums drop their _Count constant, so it never appears as
		// a selectable value; the other enums are registered in full, in declaration order.
		configuration.add(new EnumConfig(Arrays.stream(Input.MLInputControllerTouchpadGestureType.values()).filter(e -> e != Input.MLInputControllerTouchpadGestureType.MLInputControllerTouchpadGestureType_Count).collect(Collectors.toList())));
		configuration.add(new EnumConfig(Arrays.stream(Input.MLInputControllerTouchpadGestureDirection.values()).filter(e -> e != Input.MLInputControllerTouchpadGestureDirection.MLInputControllerTouchpadGestureDirection_Count).collect(Collectors.toList())));
		configuration.add(new EnumConfig(Arrays.asList(Input.MLInputControllerTouchpadGestureState.values())));
		configuration.add(new EnumConfig(Arrays.asList(SharedKeypose.values())));
		
		// Unreliable is placed first, then every other status follows in declaration order; the
		// contains check stops Unreliable from being added a second time.
		List<ImageTracking.MLImageTrackerTargetStatus> imageTrackerTargetStatusValues = new LinkedList<ImageTracking.MLImageTrackerTargetStatus>();
		imageTrackerTargetStatusValues.add(ImageTracking.MLImageTrackerTargetStatus.MLImageTrackerTargetStatus_Unreliable);
		for (ImageTracking.MLImageTrackerTargetStatus status : ImageTracking.MLImageTrackerTargetStatus.values()) {
			if (!imageTrackerTargetStatusValues.contains(status)) {
				imageTrackerTargetStatusValues.add(status);
			}
		}
		configuration.add(new EnumConfig(imageTrackerTargetStatusValues));
		
		// Registration happens in list order, one registerType call per config; a CoreException
		// from any call stops the rest.
		for (EnumConfig config : configuration) {
			config.addToModelInfo(modelInfo); 
		}
	}

	private class EnumConfig {
		private String enumName;
		/**
		 * Values must share one enum class, since the type name and id are taken from the first
		 * element only.
		 */
		private List<? extends Enum<?>> enumValues;

		public EnumConfig(String enumName, List<? extends Enum<?>> enumValues) {
			this.enumValues = enumValues;
			this.enumName = enumName;
		}

		public EnumConfig(List<? extends Enum<?>> enumValues) {
			// The name is the simple name of the first value's declaring enum, so an empty list
			// throws IndexOutOfBoundsException here.
			this(enumValues.get(0).getDeclaringClass().getSimpleName(), enumValues);
		}

		@Override
		public String toString() {
			return "EnumName: " + enumName + ", Enums: " + enumValues.stream().map(Object::toString).collect(Collectors.joining(", "));
		}

		public void addToModelInfo(IModelInfo modelInfo) throws CoreException {
			// The type id is derived again from the first value, so the enumName field only feeds
			// toString.
			String enumName = enumValues.get(0).getDeclaringClass().getSimpleName();
			EnumerationType data = TypesFactory.eINSTANCE.createEnumerationType();
			data.setTypeId(enumName);
			for (Enum<?> enumValue : enumValues) {
				Enumerator enumerator = TypesFactory.eINSTANCE.createEnumerator();
				enumerator.setId(enumValue.toString());
				// Only the part after the last '_' becomes the label, so a constant "Prefix_Value"
				// is labelled from "Value"; a name with no '_' is used whole.
				String[] idParts = enumValue.toString().split("_");
				String label = StringUtils.toTitle(idParts[idParts.length - 1]);
				enumerator.setLabel(label);
				data.getEnumerator().add(enumerator);
			}
			MEnumerationType enumerationType = new MEnumerationType(data);
			// Registered under the same simple class name used as the type id.
			modelInfo.registerType(enumName, enumerationType);
		}

	}

}
