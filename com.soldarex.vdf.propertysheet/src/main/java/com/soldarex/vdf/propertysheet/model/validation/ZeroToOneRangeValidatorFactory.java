/*
 * Registers, as an OSGi component, a validator factory for float properties that pass any of five
 * PropertiesModel checks. It supplies a FloatRangeValidator subclass bounded by 0 and 1.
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
public class ZeroToOneRangeValidatorFactory implements ValidatorFactory {

    @Override
    public boolean isApplicable(List<IModelNode> selectedNodes, IPropertyValue propertyValue) {
        // A null property value is declined before any check runs. Only the property's node-type
        // property decides applicability; the selected nodes play no part.
        if (propertyValue == null) {
            return false;
        }
        // The checks are joined with ||, so a match on any one of the five selects this factory,
        // and evaluation stops at the first match.
        if (PropertiesModel.isEyeTrackingConfidence(propertyValue.getNodeTypeProperty())
                || PropertiesModel.isHandsKeyposeConfidence(propertyValue.getNodeTypeProperty())
                || PropertiesModel.isInputControllerTrigger(propertyValue.getNodeTypeProperty())
                || PropertiesModel.isInputControllerTouchPosOrForceZ(propertyValue.getNodeTypeProperty())
                || PropertiesModel.isHeadposeConfidence(propertyValue.getNodeTypeProperty())
        ) {
            return true;
        }
        return false;
    }

    @Override
    public Class<? extends Validator> getValidatorClass() {
        return ZeroToOneRangeValidator.class;
    }

    public static class ZeroToOneRangeValidator extends FloatRangeValidator {

        public ZeroToOneRangeValidator() {
            // Lower bound 0 and upper bound 1 are both present. getValidatorClass returns the
            // class, so this no-argument constructor is what fixes the range.
            super(Optional.of(0f), Optional.of(1f));
        }
    }
}
