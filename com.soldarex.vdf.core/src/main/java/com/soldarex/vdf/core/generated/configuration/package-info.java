/**
 * Places all elements of this package's generated classes in one qualified XML namespace.
 */
@XmlSchema(namespace = "http://www.soldarex.org/VDConfiguration", elementFormDefault = XmlNsForm.QUALIFIED)
package com.soldarex.vdf.core.generated.configuration;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
