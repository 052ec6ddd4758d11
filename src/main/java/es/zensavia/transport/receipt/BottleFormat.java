/*
 * Maps alcohol receipt items between a DOM document and a Receipt. fillItems turns every Bottle
 * element into a BottleItem holding its raw price, barcode, ean and volume text, and writeItems
 * writes them back under the Cheque root. The base TicketFormat calls these hooks from parseTicket
 * and toXml.
 */
package es.zensavia.transport.receipt;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.centerinform.xml.XmlElementWrapper;

/**
 * Формат чека Alco
 */
public class BottleFormat extends TicketFormat {
	private static final Logger LOG = LoggerFactory.getLogger(BottleFormat.class);

	@Override
	final void fillItems(Receipt ticket, Document doc) {
		// A LinkedHashSet keeps document order, and BottleItem keeps Object identity equality, so
		// two Bottle elements with identical attributes still give two entries.
		Set<BottleItem> bottles = new LinkedHashSet<>();
		NodeList bottlesList = doc.getElementsByTagName("Bottle");
		for (int itemIdx = 0; itemIdx < bottlesList.getLength(); itemIdx++) {
			Element bottleElem = (Element) bottlesList.item(itemIdx);
			// A missing attribute reads as an empty string, not null, under the DOM getAttribute
			// contract.
			String price = bottleElem.getAttribute("price");
			String barcode = bottleElem.getAttribute("barcode");
			String ean = bottleElem.getAttribute("ean");
			String volume = bottleElem.getAttribute("volume");

			BottleItem bottle = new BottleItem();
			bottle.setBarcode(barcode);
			bottle.setPrice(price);
			bottle.setEan(ean);
			bottle.setVolume(volume);

			bottles.add(bottle);
		}
		ticket.setBottles(bottles);
	}

	@Override
	final void writeItems(Receipt ticket, Document doc) {
		Set<BottleItem> bottles = ticket.getBottles();
		// Takes the first Cheque element, which toXml creates and appends before it calls this
		// hook; a document without Cheque gives null here.
		Element parent = (Element) doc.getElementsByTagName("Cheque").item(0);
		for (BottleItem item : bottles) {
			Element bottle = doc.createElement("Bottle");

			XmlElementWrapper element = new XmlElementWrapper(doc, bottle);
			element.setAttribute("price", item.getPrice());
			element.setAttribute("barcode", item.getBarcode());
			element.setAttribute("ean", item.getEan());
			element.setAttribute("volume", item.getVolume());

			parent.appendChild(bottle);
		}
	}
}
