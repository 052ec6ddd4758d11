/*
 * Maps each nopdf element of a cheque document to a NoPDF object and back, filling in the product
 * part that TicketParser leaves to subclasses. Eight attributes (price, pinn, pkpp, bname, alc,
 * volume, ean, count) are copied as raw strings in both directions, so a parse followed by a
 * serialize keeps the same attribute names.
 */
package es.zensavia.transport.pojo;

import es.zensavia.transport.util.xml.Attributor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BeerTicketParser extends TicketParser {

    private static final Logger log = LoggerFactory.getLogger(BeerTicketParser.class);

    /**
     * Uses a list, so repeated identical items stay as separate entries in document order; a
     * missing attribute is read as the empty string.
     */
    @Override
    void parseProducts(Ticket ticket, Document doc) {
        // Ищем информацию по покупкам (пиву)
        List<NoPDF> nopdfs = new ArrayList();
        NodeList bottleElements = doc.getElementsByTagName("nopdf");
        for(int index = 0 ; index < bottleElements.getLength() ; index++) {
            Element bottle = (Element)bottleElements.item(index);
            String price = bottle.getAttribute("price");
            String pinn = bottle.getAttribute("pinn");
            String pkpp = bottle.getAttribute("pkpp");
            String bname = bottle.getAttribute("bname");
            String alc = bottle.getAttribute("alc");
            String volume = bottle.getAttribute("volume");
            String ean = bottle.getAttribute("ean");
            String count = bottle.getAttribute("count");

            NoPDF beer = new NoPDF();
            beer.setPrice(price);
            beer.setPinn(pinn);
            beer.setPkpp(pkpp);
            beer.setBname(bname);
            beer.setAlc(alc);
            beer.setVolume(volume);
            beer.setEan(ean);
            beer.setCount(count);

            nopdfs.add(beer);
        }
        ticket.setNopdfs(nopdfs);
    }

    /**
     * The ticket's nopdf list must be non-null, and a Cheque element must already exist in doc
     * because the first one found becomes the parent of every new nopdf element; an empty list
     * adds nothing.
     */
    @Override
    void serializeProducts(Ticket ticket, Document doc) {
        List<NoPDF> nopdfs = ticket.getNopdfs();
        Element rootElement = (Element)doc.getElementsByTagName("Cheque").item(0);
        for (NoPDF nopdf : nopdfs) {
            Element bottleElement = doc.createElement("nopdf");
            Attributor bottleAttrs = new Attributor(doc, bottleElement);
            bottleAttrs.put("price", nopdf.getPrice());
            bottleAttrs.put("pinn", nopdf.getPinn());
            bottleAttrs.put("pkpp", nopdf.getPkpp());
            bottleAttrs.put("bname", nopdf.getBname());
            bottleAttrs.put("alc", nopdf.getAlc());
            bottleAttrs.put("volume", nopdf.getVolume());
            bottleAttrs.put("ean", nopdf.getEan());
            bottleAttrs.put("count", nopdf.getCount());
            rootElement.appendChild(bottleElement);
        }
    }
}
