package com.soldarex.vdf.core.generated.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FeatureType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="FeatureType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;attribute name="Name" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="SparseDeviceName" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="Mapped" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FeatureType")
public class FeatureType {

    /**
     * Every attribute is optional in the schema, so each getter may return null.
     */
    @XmlAttribute(name = "Name")
    protected String name;
    @XmlAttribute(name = "SparseDeviceName")
    protected String sparseDeviceName;
    /**
     * The boxed Boolean keeps three states: null means the Mapped attribute was absent, which is
     * distinct from false.
     */
    @XmlAttribute(name = "Mapped")
    protected Boolean mapped;

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the sparseDeviceName property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getSparseDeviceName() {
        return sparseDeviceName;
    }

    /**
     * Sets the value of the sparseDeviceName property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSparseDeviceName(String value) {
        this.sparseDeviceName = value;
    }

    /**
     * Gets the value of the mapped property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isMapped() {
        // Callers must handle null before unboxing, or the conversion throws a
        // NullPointerException.
        return mapped;
    }

    /**
     * Sets the value of the mapped property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setMapped(Boolean value) {
        this.mapped = value;
    }

}
