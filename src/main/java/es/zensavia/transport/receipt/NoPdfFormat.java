/*
 * Maps nopdf receipt items, seven text attributes each, between a DOM document and a Receipt.
 * fillItems collects every nopdf element into an ordered list stored with setNopdfs, and
 * writeItems appends one nopdf element per list entry under the Cheque root. TicketFormat calls
 * these hooks from parseTicket and toXml, and TicketFormatRegistry hands this format out for kind
 * 2.
 */
package es.zensavia.transport.receipt;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.centerinform.xml.XmlElementWrapper;

/**
 * Формат чека NoPDF alco
 */
public class NoPdfFormat extends TicketFormat {
	private static final Logger LOG = LoggerFactory.getLogger(NoPdfFormat.class);

	@Override
	final void fillItems(Receipt ticket, Document doc) {
		// A List rather than a set keeps every element, duplicates included, in document order.
		List<NoPdfItem> nopdfItems = new ArrayList<>();
		// The tag is matched case-sensitively at any depth, so an element spelled NoPdf is not
		// read.
		NodeList nopdfList = doc.getElementsByTagName("nopdf");
		for (int itemIdx = 0; itemIdx < nopdfList.getLength(); itemIdx++) {
			Element nopdfElem = (Element) nopdfList.item(itemIdx);
			String price = nopdfElem.getAttribute("price");
			String code = nopdfElem.getAttribute("code");
			String bname = nopdfElem.getAttribute("bname");
			String alc = nopdfElem.getAttribute("alc");
			String volume = nopdfElem.getAttribute("volume");
			String ean = nopdfElem.getAttribute("ean");
			String count = nopdfElem.getAttribute("count");

			NoPdfItem bottle = new NoPdfItem();
			bottle.setPrice(price);
			bottle.setCode(code);
			bottle.setBname(bname);
			bottle.setAlc(alc);
			bottle.setVolume(volume);
			bottle.setEan(ean);
			bottle.setCount(count);

			nopdfItems.add(bottle);
		}
		ticket.setNopdfs(nopdfItems);
	}

	@Override
	final void writeItems(Receipt ticket, Document doc) {
		List<NoPdfItem> nopdfItems = ticket.getNopdfs();
		// Relies on toXml having appended the Cheque root before this hook runs.
		Element parent = (Element) doc.getElementsByTagName("Cheque").item(0);
		for (NoPdfItem item : nopdfItems) {
			Element bottle = doc.createElement("nopdf");

			XmlElementWrapper element = new XmlElementWrapper(doc, bottle);
			element.setAttribute("price", item.getPrice());
			element.setAttribute("code", item.getCode());
			element.setAttribute("bname", item.getBname());
			element.setAttribute("alc", item.getAlc());
			element.setAttribute("volume", item.getVolume());
			element.setAttribute("ean", item.getEan());
			element.setAttribute("count", item.getCount());

			parent.appendChild(bottle);
		}
	}
}
