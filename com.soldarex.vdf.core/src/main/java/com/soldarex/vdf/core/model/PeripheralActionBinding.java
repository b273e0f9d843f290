/*
 * Holds one input bound to a peripheral action, with its sensitivity, and converts it to and from
 * the configuration-setting form. The static parseFrom turns one "Action-" setting into one
 * binding per named map in its list, each filled in by the instance parseFrom.
 * createConfigurationSetting writes one binding back as a one-map list under the action's setting
 * name. The setters raise the dirty flag only when a value really changes, and once raised it is
 * lowered only through setDirty. equals and hashCode compare action, input and sensitivity, but
 * not the configuration or the dirty flag.
 */
package com.soldarex.vdf.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ml.cfg.ConfigurationSettings.ConfigurationSetting;
import ml.cfg.ConfigurationSettings.NamedMap;
import ml.cfg.ConfigurationSettings.NamedMapFieldEntry;
import ml.cfg.ConfigurationSettings.NamedMapList;
import ml.cfg.ConfigurationSettings.Variant;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

/** maps a peripheral action to an input */
public class PeripheralActionBinding
{
    private static Logger logger = LoggerCreator.createLogger(PeripheralActionBinding.class);

    private PeripheralAction action;
    private PeripheralActionConfiguration config;

    private String input;
    /**
     * Kept when the map has no "Sensitivity" entry, and written out as it is by
     * createConfigurationSetting.
     */
    private float sensitivity = 1.0f;

    /**
     * Raised by setInput and setSensitivity during parsing too, so a freshly parsed binding that
     * read an input is already dirty.
     */
    private boolean dirty;


    /**
     * Parses the bindings of an "Action-" setting. Unknown actions get a placeholder action marked as unknown.
     *
     * @return the parsed bindings, or null if the setting is not an action binding or is malformed
     */
    public static PeripheralActionBinding[] parseFrom(PeripheralActionConfiguration actionConfig, ConfigurationSetting setting)
    {
        if (setting == null)
        {
            logger.debug("ignoring null setting");
            return null;
        }
        if (!setting.getName().startsWith("Action-"))
        {
            // its not an action binding
            return null;
        }

        // The full name, prefix included, is both the model lookup key and the name of any
        // placeholder action.
        String actionName = setting.getName();

        if (setting.getValue() == null || !setting.getValue().hasNamedMapList())
        {
            logger.error("expected NamedMapList for setting value " + setting.getName() + ", ignoring");
            return null;
        }

        PeripheralAction action = actionConfig.getModel().getAction(actionName);
        if (action == null)
        {
            logger.warning("unknown action setting " + actionName);
            // The placeholder lets unrecognized settings be parsed like any other; marking it
            // unknown lets getFlatActionBindings(true) skip its bindings.
            action = new PeripheralAction(actionConfig.getModel(), null, actionName, null, null, "namedMap");
            action.setUnknown(true);
        }

        List<PeripheralActionBinding> bindings = new ArrayList<>(1);
        NamedMapList list = setting.getValue().getNamedMapList();
        // Every binding of this setting shares the same action object. The boolean from the
        // instance parseFrom is not used, so a map with a bad entry still yields a binding holding
        // the values read before that entry.
        for (NamedMap map : list.getValueList())
        {
            PeripheralActionBinding binding = new PeripheralActionBinding(actionConfig, action);
            binding.parseFrom(map);
            bindings.add(binding);
        }

        // A list of two maps gives an array of two bindings; an empty list gives an empty array,
        // not null.
        return bindings.toArray(new PeripheralActionBinding[bindings.size()]);
    }


    public PeripheralActionBinding(PeripheralActionConfiguration config, PeripheralAction action)
    {
        this.config = config;
        this.action = action;
        this.dirty = false;
    }


    /** @{inheritDoc} */
    @Override
    public String toString()
    {
        return action.getName() + " ==> " + Objects.toString(input) + " (sensitivity=" + sensitivity + ")";
    }


    public PeripheralAction getAction()
    {
        return action;
    }


    /**
     * Reads input and sensitivity from the given map.
     *
     * @return false if the settings are null or a value has an unexpected type
     */
    public boolean parseFrom(NamedMap settings)
    {
        if (settings == null)
        {
            logger.error("ignoring null settings");
            return false;
        }

        // Entries are applied in order, so with a duplicate key the later value wins. Returning
        // false leaves the values set before the bad entry in place.
        for (NamedMapFieldEntry ent : settings.getMapList())
        {
            if ("Input".equals(ent.getKey()))
            {
                if (!ent.getValue().hasStr())
                {
                    logger.error("value of Input is not a String for " + action.getName() + ", ignoring");
                    return false;
                }
                setInput(ent.getValue().getStr());
            }
            else if ("Sensitivity".equals(ent.getKey()))
            {
                // An integer is widened to float, so a stored 2 becomes 2.0f and is later written
                // back as a floating value.
                if (ent.getValue().hasInteger()) // sometimes the value is an Int
                {
                    setSensitivity(ent.getValue().getInteger());
                }
                else if (ent.getValue().hasFloating())
                {
                    setSensitivity(ent.getValue().getFloating());
                }
                else
                {
                    logger.error("value of Sensitivity is not a Float for " + action.getName() + ", ignoring");
                    return false;
                }
            }
            else
            {
                logger.warning("Ignoring unknown attribute '" + ent.getKey() + "' for " + action.getName());
            }
        }

        return true;
    }


    public boolean isDirty()
    {
        return dirty;
    }


    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }


    public String getInput()
    {
        return input;
    }


    public void setInput(String input)
    {
        // Objects.equals copes with null on either side; setting the current value again leaves
        // the dirty flag untouched.
        if (!Objects.equals(input, this.input))
        {
            this.input = input;
            dirty = true;
        }
    }


    public float getSensitivity()
    {
        return sensitivity;
    }


    public void setSensitivity(float sensitivity)
    {
        // Plain float comparison: a NaN never equals itself, so setting NaN always marks the
        // binding dirty.
        if (sensitivity != this.sensitivity)
        {
            this.sensitivity = sensitivity;
            dirty = true;
        }
    }


    /**
     * @return the configuration setting for this binding, or null if no input is set
     */
    public ConfigurationSetting createConfigurationSetting()
    {
        // A binding without an input produces no setting at all, so it is dropped when settings
        // are written.
        if (input == null)
        {
            return null;
        }
        
        ConfigurationSetting.Builder cs = ConfigurationSetting.newBuilder();
        // The name comes from the action rather than from the setting that was parsed.
        cs.setName(action.getSettingName());

        NamedMapList.Builder list = NamedMapList.newBuilder();

        NamedMap.Builder map = NamedMap.newBuilder();
        // One entry builder is reused; each build() takes a snapshot, so the map receives two
        // separate entries, "Input" then "Sensitivity".
        NamedMapFieldEntry.Builder ent = NamedMapFieldEntry.newBuilder();

        ent.setKey("Input").setValue(Variant.newBuilder().setStr(input));
        map.addMap(ent.build());
        ent.setKey("Sensitivity").setValue(Variant.newBuilder().setFloating(sensitivity));
        map.addMap(ent.build());
        // The list always holds exactly one map, so each binding becomes its own setting.
        list.addValue(map);
        cs.setValue(Variant.newBuilder().setNamedMapList(list));

        return cs.build();
    }


    /** @{inheritDoc} */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((action == null) ? 0 : action.hashCode());
        result = prime * result + ((input == null) ? 0 : input.hashCode());
        // floatToIntBits keeps hashing consistent with equals: 0.0f and -0.0f count as different,
        // and NaN counts as equal to NaN.
        result = prime * result + Float.floatToIntBits(sensitivity);
        return result;
    }


    /** @{inheritDoc} */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PeripheralActionBinding other = (PeripheralActionBinding) obj;
        if (action == null)
        {
            if (other.action != null)
                return false;
        }
        else if (!action.equals(other.action))
            return false;
        if (input == null)
        {
            if (other.input != null)
                return false;
        }
        else if (!input.equals(other.input))
            return false;
        if (Float.floatToIntBits(sensitivity) != Float.floatToIntBits(other.sensitivity))
            return false;
        return true;
    }


    public PeripheralActionConfiguration getActionConfiguration()
    {
        return config;
    }
}
