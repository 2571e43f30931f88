/*
 * Registers the unqualified textAttributes root element, so that JAXB can bind it to
 * TextAttributesType.
 */
package oracle.sdovis.text.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * The JAXB registry of this package: the textAttributes root element.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The element name has no namespace, matching the QName built below.
     */
    @XmlElementDecl(name = "textAttributes")
    public JAXBElement<TextAttributesType> createTextAttributes(TextAttributesType value) {
        return new JAXBElement<TextAttributesType>(new QName("textAttributes"), TextAttributesType.class, value);
    }
}
