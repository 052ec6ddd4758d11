/*
 * Maps each Bottle element of a cheque document to a Bottle object and back, filling in the
 * product part that TicketParser leaves to subclasses. Parsing reads the price, barcode, ean and
 * volume attributes as raw strings. Serializing writes the same four attributes onto new Bottle
 * elements under the Cheque element.
 */
package es.zensavia.transport.pojo;

import es.zensavia.transport.util.xml.Attributor;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AlcoholTicketParser extends TicketParser {

    private static final Logger log = LoggerFactory.getLogger(AlcoholTicketParser.class);

    /**
     * A LinkedHashSet keeps document order and, by the Set contract, skips a bottle equal to one
     * already added; an attribute missing from an element is read by DOM as the empty string.
     */
    @Override
    void parseProducts(Ticket ticket, Document doc) {
        // Ищем информацию по покупкам (бутылкам водки)
        Set<Bottle> bottles = new LinkedHashSet();
        NodeList bottleElements = doc.getElementsByTagName("Bottle");
        for(int index = 0 ; index < bottleElements.getLength() ; index++) {
            Element bottleElement = (Element)bottleElements.item(index);
            String price = bottleElement.getAttribute("price");
            String barcode = bottleElement.getAttribute("barcode");
            String ean = bottleElement.getAttribute("ean");
            String volume = bottleElement.getAttribute("volume");

            Bottle bottle = new Bottle();
            bottle.setBarcode(barcode);
            bottle.setPrice(price);
            bottle.setEan(ean);
            bottle.setVolume(volume);

            bottles.add(bottle);
        }
        ticket.setBottles(bottles);
    }

    /**
     * Needs a non-null bottle set and a Cheque element already in doc, which
     * TicketParser.serialize appends before calling this; an empty set adds no elements.
     */
    @Override
    void serializeProducts(Ticket ticket, Document doc) {
        Set<Bottle> bottles = ticket.getBottles();
        Element rootElement = (Element)doc.getElementsByTagName("Cheque").item(0);
        for (Bottle bottle : bottles) {
            Element bottleElement = doc.createElement("Bottle");
            Attributor bottleAttrs = new Attributor(doc, bottleElement);
            bottleAttrs.put("price", bottle.getPrice());
            bottleAttrs.put("barcode", bottle.getBarcode());
            bottleAttrs.put("ean", bottle.getEan());
            bottleAttrs.put("volume", bottle.getVolume());
            rootElement.appendChild(bottleElement);
        }
    }
}
