/*
 * Registers, as an OSGi component, a validator factory for float properties whose node-type
 * property passes any of three PropertiesModel checks. For those properties, getValidatorClass
 * returns a FloatRangeValidator subclass bounded by -1 and 1.
 */
package com.soldarex.vdf.propertysheet.model.validation;

import com.soldarex.uidesigner.properties.Validator;
import com.soldarex.uidesigner.properties.ValidatorFactory;
import com.soldarex.uidesigner.properties.impl.validation.FloatRangeValidator;
import com.soldarex.uidesigner.rcp.document.IModelNode;
import com.soldarex.uidesigner.rcp.document.IPropertyValue;
import com.soldarex.vdf.propertysheet.model.PropertiesModel;

import java.util.List;
import java.util.Optional;

import org.osgi.service.component.annotations.Component;

@Component
public class MinusOneToOneRangeValidatorFactory implements ValidatorFactory {

    @Override
    public boolean isApplicable(List<IModelNode> selectedNodes, IPropertyValue propertyValue) {
        // A null property value makes the factory decline before getNodeTypeProperty is reached.
        // The selectedNodes list is never consulted.
        if (propertyValue == null) {
            return false;
        }
        if (PropertiesModel.isGestureHandCenterMember(propertyValue.getNodeTypeProperty())
                || PropertiesModel
                .isInputControllerGestureNormalizedFloat(propertyValue.getNodeTypeProperty())
                || PropertiesModel
                .isInputControllerTouchPosOrForceXY(propertyValue.getNodeTypeProperty())) {
            return true;
        }
        return false;
    }

    @Override
    public Class<? extends Validator> getValidatorClass() {
        return MinusOneToOneRangeValidator.class;
    }

    public static class MinusOneToOneRangeValidator extends FloatRangeValidator {

        public MinusOneToOneRangeValidator() {
            // Both bounds are present Optionals, so the range is limited on each side.
            // getValidatorClass hands out this class rather than an instance, so this public
            // no-argument constructor is what carries the bounds.
            super(Optional.of(-1f), Optional.of(1f));
        }
    }
}
