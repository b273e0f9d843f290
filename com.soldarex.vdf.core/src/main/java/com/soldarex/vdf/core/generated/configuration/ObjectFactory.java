package com.soldarex.vdf.core.generated.configuration;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.soldarex.vdf.core.generated.configuration package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The namespace must match the one in package-info, or the root element will not bind on
     * unmarshal.
     */
    private final static QName _VDConfiguration_QNAME =
        new QName("http://www.soldarex.org/VDConfiguration", "VDConfiguration");

    /**
     * Create a new ObjectFactory that can be used to create new
     * instances of schema derived classes for package: com.soldarex.vdf.core.generated.configuration
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link VDConfigurationType }
     *
     */
    public VDConfigurationType createVDConfigurationType() {
        return new VDConfigurationType();
    }

    /**
     * Create an instance of {@link DeviceType }
     *
     */
    public DeviceType createDeviceType() {
        return new DeviceType();
    }

    /**
     * Create an instance of {@link FeatureType }
     *
     */
    public FeatureType createFeatureType() {
        return new FeatureType();
    }

    /**
     * Create an instance of {@link SparseDeviceType }
     *
     */
    public SparseDeviceType createSparseDeviceType() {
        return new SparseDeviceType();
    }

    /**
     * Create an instance of {@link ConfigurationSettingsType }
     *
     */
    public ConfigurationSettingsType createConfigurationSettingsType() {
        return new ConfigurationSettingsType();
    }

    /**
     * Create an instance of {@link PropertyType }
     *
     */
    public PropertyType createPropertyType() {
        return new PropertyType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link VDConfigurationType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://www.soldarex.org/VDConfiguration", name = "VDConfiguration")
    public JAXBElement<VDConfigurationType> createVDConfiguration(VDConfigurationType value) {
        // The null scope makes this a global element declaration. Wrap a VDConfigurationType with
        // it before marshalling, since the type itself carries no XmlRootElement.
        return new JAXBElement<VDConfigurationType>(_VDConfiguration_QNAME, VDConfigurationType.class, null, value);
    }

}
