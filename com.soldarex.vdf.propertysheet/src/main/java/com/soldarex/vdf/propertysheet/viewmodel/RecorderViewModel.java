/*
 * Provides the Recorder view model, whose source is viewmodel/Recorder.xmi inside this bundle.
 */
package com.soldarex.vdf.propertysheet.viewmodel;

import com.soldarex.uidesigner.properties.IViewModelProvider;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;

@Component
public class RecorderViewModel extends MLRemoteViewModel implements IViewModelProvider {

	/**
	 * An IOException from resolving the file ends construction, leaving no component.
	 */
	public RecorderViewModel() throws IOException {
		super("Recorder", "viewmodel/Recorder.xmi");
	}

}
