/*
 * Shows a playback position and a total duration, read from the "timestamp" and "duration" members
 * of a struct property, as time labels, and adds a slider when the property is editable. The
 * constructor binds both members through the BindingService into string properties, and the labels
 * created in doRender bind to those. doRender then asks the ReadOnlyService once and picks either
 * a read-only row or an editable layout with a slider. Every binding is handed to disposeLater,
 * and all of them report their indeterminate state into one shared flag.
 */
package com.soldarex.vdf.propertysheet.renderers;

import com.soldarex.uidesigner.properties.BindingService;
import com.soldarex.uidesigner.properties.FXRenderer;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.properties.layout.FXGridCell;
import com.soldarex.uidesigner.properties.layout.FXGridDescription;
import com.soldarex.uidesigner.properties.layout.FXGridDescriptionFactory;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.properties.StructObjectProperty;
import com.soldarex.vdf.propertysheet.model.PropertiesModel;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.time.DurationFormatUtils;

public class PlaybackProgressRenderer extends FXRenderer {

	private static final String STYLECLASS_RECORDER_PLAYBACK_PROGRESS = "ml-recorder-playback-progress";

	/**
	 * Millisecond counts are shown as zero-padded minutes, seconds and milliseconds, so 65123 ms
	 * reads "01:05:123".
	 */
	public static final String PLAYBACK_TIME_FORMAT = "mm:ss:SSS";
	IPropertyValue durationProperty;
	IPropertyValue timestampProperty;

	SimpleStringProperty timestampStringProperty = new SimpleStringProperty();
	SimpleStringProperty durationStringProperty = new SimpleStringProperty();
	/**
	 * Every binding in this renderer writes its indeterminate callback here, so the flag holds
	 * whatever the most recent callback reported.
	 */
	SimpleBooleanProperty indeterminateProperty = new SimpleBooleanProperty(false);

	/**
	 * A null value becomes 0, and the cast drops any fraction before formatting, so 1500.9 reads
	 * "00:01:500".
	 */
	Function<Double, String> millisecondsToStringConverter = (doubleValue) ->
			DurationFormatUtils.formatDuration((long)(doubleValue != null ? doubleValue : 0),PLAYBACK_TIME_FORMAT);

	private BindingService bindingService;

	private Label currentTimeLabel;
	private Label durationLabel;

	@Inject
	public PlaybackProgressRenderer(@Named("fx.properties.model.selection") List<IModelNode> modelNodes, IPropertyValue propertyValue, ReadOnlyService readOnlyService, BindingService bindingService) {
		super(modelNodes, propertyValue, readOnlyService);

		// The rendered property value must be a struct; any other kind fails here with a
		// ClassCastException.
		StructObjectProperty playbackProgressProperty = (StructObjectProperty) propertyValue.getObjectProperty();

		this.bindingService = bindingService;

		this.timestampProperty = playbackProgressProperty.getMemberProperty("timestamp");
		disposeLater(bindingService.bind(modelNodes, this.timestampProperty, timestampStringProperty, (isTimestampIndeterminate) -> indeterminateProperty.set((Boolean) isTimestampIndeterminate), PropertiesModel.playbackStringToMillisConverter, millisecondsToStringConverter));

		this.durationProperty = playbackProgressProperty.getMemberProperty("duration");
		disposeLater(bindingService.bind(modelNodes, this.durationProperty, durationStringProperty, (isDurationIndeterminate) -> indeterminateProperty.set((Boolean) isDurationIndeterminate), PropertiesModel.playbackStringToMillisConverter, millisecondsToStringConverter));
	}

	@Override
	public Node doRender(FXGridCell gridCell, Node label) {
		BorderPane result = new BorderPane();
		result.getStyleClass().add(STYLECLASS_RECORDER_PLAYBACK_PROGRESS);
		// Labels are rebuilt on every render and kept in fields so the two layout helpers can
		// place them; those helpers must therefore run after this point.
		currentTimeLabel = new Label();
		currentTimeLabel.textProperty().bind(timestampStringProperty);
		durationLabel = new Label();
		durationLabel.textProperty().bind(durationStringProperty);
		
		// Read once per render, so the chosen layout does not switch if the read-only state
		// changes later; only the slider's disabled state below stays bound.
		Boolean readonly = readOnlyService.getReadOnlyProperty(propertyValue).getValue();
		if(readonly){
			renderReadOnlyControls(result);
		}else{
			renderModifiableControls(result);
		}
		

		return result;
	}


	/**
	 * Read-only layout: a single centered row reading "<timestamp> of <duration>".
	 */
	private void renderReadOnlyControls(BorderPane result) {
		HBox body = new HBox();
		Label separatorLabel = new Label("of");
		body.getChildren().addAll(currentTimeLabel, separatorLabel, durationLabel);
		result.setCenter(body);
	}
	/**
	 * Editable layout: the timestamp on the left, the duration on the right, and a slider whose
	 * value follows the timestamp and whose maximum follows the duration.
	 */
	private void renderModifiableControls(BorderPane result) {
	
		result.setLeft(currentTimeLabel);
		result.setRight(durationLabel);
	
		Slider slider = new Slider();
		slider.disableProperty().bind(readOnlyService.getReadOnlyProperty(propertyValue));
	
		slider.setShowTickLabels(false);

		result.setBottom(slider);
		
		// Registered before the maximum binding, so the slider value that the maximum converter
		// below reads is whatever this binding has set by then.
		disposeLater(bindingService.bind(modelNodes, timestampProperty, slider.valueProperty(), (isIndeterminate) -> indeterminateProperty.set((Boolean) isIndeterminate)));
		// The first converter passes the maximum through unchanged. The second substitutes 1 only
		// when the incoming value equals the Double 0.0 and the slider sits at 0. A duration of 0
		// with the slider at 250 therefore still yields a maximum of 0.
		disposeLater(bindingService.bind(modelNodes, durationProperty, slider.maxProperty(), (isIndeterminate) -> indeterminateProperty.set((Boolean) isIndeterminate), (maxValue) -> maxValue, (sourceValue) -> {
			//If both the value and the max of the slider are 0 it will appear to be disabled 
			//(moreover the handle will not be movable), 
			//so the max is raised to 1 in that case.
			if(Objects.equals(sourceValue, 0d) && slider.getValue() == 0d){
				return 1;
			}
			return sourceValue;
		}));
	
	}

	@Override
	public FXGridDescription getGridDescription() {
		// One row by one column, so the whole renderer occupies a single grid cell.
		return FXGridDescriptionFactory.INSTANCE.createSimpleGrid(1, 1, this);
	}


}
