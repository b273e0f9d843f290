package com.soldarex.vdf.core.model;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.PrettyPrint;
import com.soldarex.vdf.core.MLException;
import com.soldarex.vdf.core.SparseDeviceConstants;
import com.soldarex.vdf.core.VDSClient;
import com.soldarex.vdf.core.VDSManager;
import com.soldarex.vdf.core.comms.Timeout;
import com.soldarex.vdf.core.utils.OSUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ml.cfg.ConfigurationSettings.ConfigurationSetting;
import ml.sd.SparseDeviceRequests.DeviceConfigurationData;

public class PeripheralActionManager
{
    /**
     * Volatile, so the double-checked locking below publishes a fully constructed manager.
     */
    private static volatile PeripheralActionManager instance;

    /** Holds contextual data for peripheral action settings */
    static class ActionSettingsContext
    {
        /** The peripheral device label */
        private String sdLabel;
        /** The OS identifier that supports this scheme, or "Any" */
        private String os;

        /**
         * @param sdLabel The peripheral device label
         * @param os The OS identifier; null means "Any"
         */
        public ActionSettingsContext(String sdLabel, String os)
        {
            this.sdLabel = sdLabel;
            this.os = os == null ? "Any" : os;
        }

        /**
         * @return The peripheral device label
         */
        public String getSdLabel()
        {
            return sdLabel;
        }

        public String getOs()
        {
            return os;
        }

        @Override
        public int hashCode()
        {
            // Hash uses only the label because equals lets "Any" match every OS; including os
            // would break the hash contract.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((sdLabel == null) ? 0 : sdLabel.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ActionSettingsContext other = (ActionSettingsContext) obj;

            // Matching includes if the other is the "Any" OS
            if (!this.os.equals("Any") && !other.os.equals("Any") && !this.os.equals(other.os))
                return false;
            if (sdLabel == null)
            {
                if (other.sdLabel != null)
                    return false;
            }
            else if (!sdLabel.equals(other.sdLabel))
                return false;

            return true;
        }

        @Override
        public String toString()
        {
            return "[sdLabel=" + this.sdLabel + ", os=" + this.os + "]";
        }
    }


    public static PeripheralActionManager instance()
    {
        if (instance == null)
        {
            // Locks on VDSManager.class, so this shares a monitor with any other code synchronized
            // on that class.
            synchronized (VDSManager.class)
            {
                if (instance == null)
                {
                    instance = new PeripheralActionManager();
                }
            }
        }

        return instance;
    }

    /**
     * Exact names that belong to a scheme besides the "Action-" bindings.
     */
    private static String[] actionSettingNames = {
            "DeviceType",
            "OS",
            "ActionInputLabels",
            "BindingsVersion"
    };

    /**
     * Keys with the same label and compatible OS are equal, so a later put with OS "Any" replaces
     * an existing scheme for that label.
     */
    private Map<ActionSettingsContext, DeviceConfigurationData> currentScheme;


    private PeripheralActionManager()
    {
        currentScheme = new HashMap<>();
    }


    /**
     * Finds and collects all action settings from the connected peripherals that are found in the stream, and stores it
     * in the file path as a JSON file.
     * 
     * @param filePath
     * 
     * @throws MLException when the connection to the ML Remote server is lost.
     * @throws MLException when filePath is null or empty.
     * @throws MLException when the file cannot be written.
     */
    public void saveActionScheme(String filePath) throws MLException
    {
        if (filePath == null || filePath.isEmpty())
            throw new MLException("File path for storing action scheme is empty.");

        VDSClient client = VDSManager.instance().getVDSClient();
        if (client == null || !client.isConnected())
            throw new MLException("Connection to ML Remote Server was lost.");

        // Locate peripherals
        List<ASparseDevice> pSDevs = findLivePerpheralSDs();

        List<DeviceConfigurationData> devCfgDataList = new ArrayList<>();

        // Process each device to find if it has any action settings
        for (ASparseDevice sd : pSDevs)
        {
            String sdevName = sd.getDescriptor().getName();
            String sdevLabel = sd.getDescriptor().getLabel();

            List<ConfigurationSetting> settings = client.getDeviceConfigurations(sdevName, Timeout.typical());

            // Filter in action settings
            String os = "Any";
            List<ConfigurationSetting> actionSettings = new ArrayList<>();
            for (ConfigurationSetting s : settings)
            {
                if (isActionSetting(s))
                {
                    actionSettings.add(s);
                    // Record the OS
                    if (s.getName().equals("OS"))
                    {
                        // If a device reports several "OS" settings, the last one wins.
                        os = s.getValue().getStr();
                    }
                }
            }

            // Create serializable data. Put it in a map for later lookup
            if (actionSettings.size() > 0)
            {
                // Prepare serializable configuration data for current device selection
                DeviceConfigurationData cfg = DeviceConfigurationData.newBuilder().setDeviceName(sdevName).setDeviceLabel(sdevLabel).addAllSettings(actionSettings).build();
                devCfgDataList.add(cfg);

                // Store it, to enable later serializing it to JSON. A put keeps an equal key that
                // is already there, with its OS, so such keys go first.
                ActionSettingsContext context = new ActionSettingsContext(sdevLabel, os);
                currentScheme.keySet().removeIf(context::equals);
                currentScheme.put(context, cfg);
            }
        }

        // Serialize JSON to file. Convert string to put into a file.
        String jsonStr = client.serializeMultiDeviceConfiguration(devCfgDataList);
        // PrintWriter truncates an existing file and keeps its write errors to itself, so
        // checkError turns them into the IOException that is converted.
        try (PrintWriter out = new PrintWriter(filePath, "UTF-8"))
        {
            Json.parse(jsonStr).writeTo(out, PrettyPrint.indentWithSpaces(2));
            if (out.checkError())
                throw new IOException("write error");
        }
        catch (IOException e)
        {
            throw new MLException("Failed to write peripheral action scheme to file: " + filePath, e);
        }
    }


    /**
     * Loads the schemes from the file and stores them, keyed by device label and OS.
     * 
     * @param filePath
     * 
     * @throws MLException
     */
    public void loadActionScheme(String filePath) throws MLException
    {
        // Validate arguments
        if (filePath == null || filePath.isEmpty())
            throw new MLException("File path for loading action scheme is empty.");

        VDSClient client = VDSManager.instance().getVDSClient();
        if (client == null || !client.isConnected())
            throw new MLException("Connection to ML Remote Server was lost.");

        // Validate file
        File file = new File(filePath);
        if (!file.exists())
            throw new MLException(MessageFormat.format("The peripheral action scheme file \"{0}\" does not exist.", file.toPath()));
        // 10 MiB; larger files are refused before being read into memory.
        final long FileSizeLimit = 10 * 1024 * 1024; // 10Mb
        if (file.length() > FileSizeLimit)
            throw new MLException(MessageFormat.format("The peripheral action scheme file \"{0}\" is invalid as it's larger than 10Mb.", file.toPath()));

        // Load file to string
        String jsonStr;
        try
        {
            jsonStr = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new MLException("Failed to read file: " + filePath, e);
        }

        // Process multi device JSON to config data
        List<DeviceConfigurationData> devCfgs = client.deserializeMultiDeviceConfiguration(jsonStr);
        // An empty file result leaves previously loaded schemes untouched.
        if (devCfgs.size() == 0)
            return;

        // Cache it, keyed by device label and the OS setting of the configuration.
        for (DeviceConfigurationData cfg : devCfgs)
        {
            Optional<ConfigurationSetting> opt = cfg.getSettingsList().stream().filter(setting -> setting.getName().equals("OS")).findFirst();

            String os = "Any";
            if (opt.isPresent())
                os = opt.get().getValue().getStr();

            // Loading merges into the existing schemes; entries whose key is equal are replaced,
            // keys too, so the new OS is kept.
            ActionSettingsContext context = new ActionSettingsContext(cfg.getDeviceLabel(), os);
            currentScheme.keySet().removeIf(context::equals);
            currentScheme.put(context, cfg);
        }
    }


    /**
     * Returns the device labels of the currently loaded schemes that belong to controller peripherals and are
     * compatible with the current operating system.
     */
    public List<String> getSchemesForController()
    {
        List<String> devLabels = new ArrayList<>();

        // A label can appear more than once if it is stored under OSes that do not match each
        // other.
        for (ActionSettingsContext scheme : currentScheme.keySet())
        {
            // Filter label. Return only from controller devices.
            if (!SparseDeviceConstants.isControllerPeripheralByLabel(scheme.getSdLabel()))
                continue;

            if (!isCompatibleOS(scheme.getOs()))
                continue;

            devLabels.add(scheme.getSdLabel());
        }

        return devLabels;
    }


    /**
     * Applies the loaded scheme with the given device label to a sparse device. Does nothing if no such scheme is
     * loaded.
     * 
     * @param sdevName
     * @param schemeLabel
     * @throws MLException
     */
    public void applySchemeToDevice(String sdevName, String schemeLabel) throws MLException
    {
        VDSClient client = VDSManager.instance().getVDSClient();
        if (client == null || !client.isConnected())
            throw new MLException("Connection to ML Remote Server was lost.");

        // Selects by label among the schemes compatible with the current OS, as
        // getSchemesForController offers them.
        Optional<DeviceConfigurationData> schemeOpt = currentScheme.entrySet().stream().filter(ent -> schemeLabel.equals(ent.getValue().getDeviceLabel()) && isCompatibleOS(ent.getKey().getOs())).map(Map.Entry::getValue).findFirst();
        if (schemeOpt.isPresent())
        {
            DeviceConfigurationData scheme = schemeOpt.get();

            client.setDeviceConfigurations(sdevName, scheme.getSettingsList(), Timeout.typical());
        }
    }


    /**
     * Checks if the loaded peripheral scheme is compatible with the current operating system.
     * 
     * @return true if the current operating system supports the scheme. False otherwise.
     */
    private boolean isCompatibleOS(String os)
    {
        // True if both are the same, or the scheme considers any OS.
        return OSUtils.getOSName().equals(os) || "Any".equals(os);
    }


    /**
     * Applies the currently loaded scheme to all connected peripherals.
     * 
     * @throws MLException
     */
    public void applyCurrentScheme() throws MLException
    {
        VDSClient client = VDSManager.instance().getVDSClient();
        if (client == null || !client.isConnected())
            throw new MLException("Connection to ML Remote Server was lost.");

        // Locate peripherals
        List<ASparseDevice> pSDevs = findLivePerpheralSDs();

        // Only checked with assertions on; with no peripherals the loop just does nothing.
        assert (pSDevs.size() > 0);

        // Process each device and apply it
        for (ASparseDevice sd : pSDevs)
        {
            String sdevName = sd.getDescriptor().getName();
            String sdevLabel = sd.getDescriptor().getLabel();

            // Lookup uses the current OS; a scheme stored as "Any" or for this OS matches through
            // equals.
            ActionSettingsContext context = new ActionSettingsContext(sdevLabel, OSUtils.getOSName());
            DeviceConfigurationData cfg = currentScheme.get(context);
            if (cfg != null)
            {
                // Apply the scheme as pure configuration settings
                client.setDeviceConfigurations(sdevName, cfg.getSettingsList(), Timeout.typical());
            }
        }
    }


    /**
     * @return peripheral sparse devices currently present in the stream
     */
    private List<ASparseDevice> findLivePerpheralSDs()
    {
        // Only peripheral-type devices; the result is a new list each call.
        return VDSManager.instance().getSession().getSparseDevices().stream().filter(d -> d.getDescriptor().getType() == SparseDeviceType.Peripheral).collect(Collectors.toList());
    }


    /**
     * Determines if the given setting is one that is part of a scheme. The check is done by name. Any setting with
     * prefix "Action-" means it's an action binding setting, except the "Action-Sensitivity-" ones.
     * 
     * @param setting
     * @return true if the settings is part of a full action scheme. Otherwise false.
     */
    private static boolean isActionSetting(ConfigurationSetting setting)
    {
        // Check specific names
        String name = setting.getName();

        for (String an : actionSettingNames)
        {
            if (name.equals(an))
                return true;
        }

        // Check prefix
        if (name.startsWith("Action-")
            && !name.startsWith("Action-Sensitivity-"))
            return true;

        return false;
    }
}
