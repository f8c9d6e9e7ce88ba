/**
 * Places every XML element of this package in one protocol namespace, qualified.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://traxelektronik.pl/trax/ws/protocol", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package trax.skp5;
