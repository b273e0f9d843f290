/*
 * Marks a property editor node as modified whenever its value is not the default, and offers a way
 * to restore it. The DefaultStateService and ReadOnlyService come from the renderer context. With
 * several selected model nodes, their per-node states and restore commands are merged into one.
 * Labels get a clickable overlay beside their text, while other nodes get a context menu. The
 * returned Subscription disposes the merged binding and the state listener.
 */
package com.soldarex.vdf.propertysheet.service;

import com.soldarex.uidesigner.properties.NodeDecoratorService;
import com.soldarex.uidesigner.properties.ReadOnlyService;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.uidesigner.rcp.document.service.DefaultStateService;
import com.soldarex.vdf.propertysheet.model.PropertiesModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.control.Tooltip;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.Subscription;
import org.eclipse.fx.core.command.Command;
import org.eclipse.fx.core.observable.FXObservableUtil;
import org.eclipse.fx.ui.controls.image.GraphicNode;
import org.osgi.service.component.annotations.Component;

@Component
public class DefaultStateNodeDecoratorService implements NodeDecoratorService {
	private static final String STYLECLASS_ML_PROPERTIES_DECORATED_NODE = "ml-properties-decorated-node";
	private static final String STYLECLASS_ML_PROPERTIES_DECORATED_NODE_CONTEXT_MENU = "ml-properties-decorated-node-context-menu";
	private static final String RESTORE_LIVE_PROPERTY_TEXT = "Clear user override";
	private static final String RESTORE_PROPERTY_TEXT = "Reset to default";
	private static final PseudoClass MODIFIED = PseudoClass.getPseudoClass("modified");

	@Override
	public Subscription decorate(Node node, IEclipseContext rendererContext, List<IModelNode> modelNodes,
			IPropertyValue propertyValue) {
		// Every early return hands back a no-op subscription and leaves the node undecorated.
		if (rendererContext == null) {
			return () -> {
			};
		}

		DefaultStateService defaultStateService = rendererContext.get(DefaultStateService.class);
		if (defaultStateService == null) {
			return () -> {
			};
		}

		ReadOnlyService readOnlyService = rendererContext.get(ReadOnlyService.class);
		// The read-only state is read once, when decorating; later changes do not undo or add the
		// decoration.
		if (readOnlyService != null && readOnlyService.getReadOnlyProperty(propertyValue).get()) {
			return () -> {
			};
		}

		// Properties the model marks as server properties get the server-property text below.
		boolean isServerProperty = PropertiesModel.isServerProperty(propertyValue);

		List<Subscription> cleanupList = new ArrayList<>();
		Command<Void> restoreDefault;
		BooleanExpression isDefault;
		if (modelNodes.size() == 1) {
			restoreDefault = defaultStateService.restoreDefaultState(modelNodes.get(0), propertyValue);
			isDefault = defaultStateService.defaultStateProperty(modelNodes.get(0), propertyValue);
		} else {
			// Running this command executes a new restore command for every node. It counts as
			// enabled when at least one node's restore command is enabled.
			restoreDefault = Command.createCommand(params -> {
				modelNodes.forEach(modelNode -> defaultStateService.restoreDefaultState(modelNode, propertyValue)
						.execute());
				return null;
			}, params -> modelNodes.stream().anyMatch(
					modelNode -> defaultStateService.restoreDefaultState(modelNode, propertyValue).isEnabled()));

			BooleanExpression[] defaultStates = modelNodes.stream()
					.map(modelNode -> defaultStateService.defaultStateProperty(modelNode, propertyValue))
					.toArray(i -> new BooleanExpression[i]);
			// True only when every node is at its default. For example, with three nodes and one
			// modified it is false, so the node shows as modified. The binding recomputes whenever
			// any per-node expression changes.
			BooleanBinding defaultBinding = Bindings.createBooleanBinding(
					() -> Arrays.stream(defaultStates).allMatch(ObservableBooleanValue::get), defaultStates);
			cleanupList.add(defaultBinding::dispose);

			isDefault = defaultBinding;
		}
		// The single-node path can yield null from the service, in which case no styling is
		// applied.
		if (isDefault == null) {
			return () -> {
			};
		}

		node.getStyleClass().add(STYLECLASS_ML_PROPERTIES_DECORATED_NODE);

		// The "modified" pseudo-class is on exactly when the value differs from its default.
		Consumer<? super Boolean> applyModification = newDefault -> node
				.pseudoClassStateChanged(MODIFIED, !newDefault.booleanValue());

		cleanupList.add(FXObservableUtil.onChange(isDefault, applyModification));

		// Applies the current state now, because the change listener only reacts to later changes.
		applyModification.accept(isDefault.get());

		if (node instanceof Label) {
			createOverlay((Label) node, isDefault, restoreDefault, isServerProperty);
		} else {
			createContextMenu(node, isDefault, restoreDefault, isServerProperty);
		}

		// Clearing after disposal means a second dispose call does nothing.
		return () -> {
			cleanupList.forEach(Subscription::dispose);
			cleanupList.clear();
		};
	}

	private void createOverlay(Label label, BooleanExpression isDefault, Command<Void> restoreDefault,
			boolean isServerProperty) {
		Skin<?> skin = label.getSkin();

		label.setMaxWidth(10000); // allow label to extend beyond the text length
									// so that the overlay is visible

		Label overlay = new Label();
		overlay.setTooltip(new Tooltip(isServerProperty ? RESTORE_LIVE_PROPERTY_TEXT : RESTORE_PROPERTY_TEXT));
		// Unmanaged, so the skin's layout leaves it alone and applyBounds alone positions it.
		overlay.setManaged(false);
		overlay.getStyleClass().add("reset-label");
		overlay.setWrapText(true);

		GraphicNode graphic = new GraphicNode();
		graphic.getStyleClass().add("graphic");

		overlay.setGraphic(graphic);

		// evaluate refreshes the enabled state first, so a click runs the restore only when the
		// command allows it.
		overlay.setOnMouseClicked(evt -> {
			restoreDefault.evaluate();
			if (restoreDefault.isEnabled()) {
				restoreDefault.execute();
			}
		});

		// Places the overlay just right of the label's layout bounds. For example, bounds 120x20
		// with a 16-wide graphic give an overlay at (120, 0) sized 16x20.
		Consumer<? super Bounds> applyBounds = bounds -> overlay.resizeRelocate(bounds.getWidth(), 0, graphic.getWidth(),
				bounds.getHeight());

		FXObservableUtil.onChange(label.layoutBoundsProperty(), applyBounds);

		applyBounds.accept(label.getLayoutBounds());

		// The skin may not exist yet; the listener below adds the overlay once a skin is set.
		if (skin instanceof SkinBase<?>) {
			((SkinBase<?>) skin).getChildren().add(overlay);
		}

		// Moves the overlay from an old skin's children to the new one, so it survives skin
		// replacement.
		FXObservableUtil.onChange(label.skinProperty(), (ChangeListener<? super Skin<?>>) (observable, oldSkin,
				newSkin) -> {
			if (oldSkin instanceof SkinBase<?>) {
				((SkinBase<?>) oldSkin).getChildren().remove(overlay);
			}
			if (newSkin instanceof SkinBase<?>) {
				((SkinBase<?>) newSkin).getChildren().add(overlay);
			}
		});
	}

	private void createContextMenu(Node node, BooleanExpression isDefault, Command<Void> restoreDefault,
			boolean isServerProperty) {
		ContextMenu contextMenu = new ContextMenu();
		contextMenu.getStyleClass().add(STYLECLASS_ML_PROPERTIES_DECORATED_NODE_CONTEXT_MENU);
		contextMenu.setAutoHide(true);
		node.setOnContextMenuRequested(evt -> {
			// The menu appears only while the value differs from its default; at the default, a
			// right-click shows nothing.
			if (!isDefault.get()) {
				contextMenu.show(node, evt.getScreenX(), evt.getScreenY());
			}

		});

		MenuItem menuItem = new MenuItem(isServerProperty ? RESTORE_LIVE_PROPERTY_TEXT : RESTORE_PROPERTY_TEXT);
		contextMenu.getItems().add(menuItem);

		menuItem.setOnAction(event -> {
			// As with the overlay, the restore runs only if the command is enabled after
			// evaluation.
			restoreDefault.evaluate();
			if (restoreDefault.isEnabled()) {
				restoreDefault.execute();
			}
		});
	}

}
