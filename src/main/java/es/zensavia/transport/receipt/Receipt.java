/*
 * Models one receipt: header fields from the Cheque root attributes plus either a set of bottle
 * items or a list of nopdf items. A TicketFormat fills and writes it, while the two detect methods
 * and ticketKind return the integer kind, 1 for bottles and 2 for nopdf, that TicketFormatRegistry
 * uses as its key. The kind is never stored; it is recomputed from the document or from which item
 * collection is set.
 */
package es.zensavia.transport.receipt;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import es.zensavia.transport.util.XmlHelper;

/**
 * Онтология чека РКМ
 */
public class Receipt implements Serializable {
	private static final Logger LOG = LoggerFactory.getLogger(Receipt.class);

	/* header */
	private String inn; // ИНН
	private String kpp; // КПП
	private String address; // Адрес организации
	private String cashboxId; // Идентификатор ККТ
	private String sequenceId; // Идентификатор смены
	private String ticketId; // Номер чека в смене
	/**
	 * Kept exactly as the datetime attribute text; nothing here parses or validates it.
	 */
	private String rawDate; // Дата покупки
	private String name; // Наименование организации

	/* content */
	private Set<BottleItem> bottles;
	/**
	 * Only one of bottles and nopdfs is expected to be non-null, as ticketKind requires.
	 */
	private List<NoPdfItem> nopdfs;

	public final void setRawDate(String date) {
		this.rawDate = date;
	}

	public final String getRawDate() {
		return rawDate;
	}

	public final String getInn() {
		return inn;
	}

	public final void setInn(String inn) {
		this.inn = inn;
	}

	public final String getKpp() {
		return kpp;
	}

	public final void setKpp(String kpp) {
		this.kpp = kpp;
	}

	public final String getAddress() {
		return address;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final String getCashboxId() {
		return cashboxId;
	}

	public final void setCashboxId(String cashboxId) {
		this.cashboxId = cashboxId;
	}

	public final String getSequenceId() {
		return sequenceId;
	}

	public final void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public final String getTicketId() {
		return ticketId;
	}

	public final void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final Set<BottleItem> getBottles() {
		return bottles;
	}

	public final void setBottles(Set<BottleItem> bottles) {
		this.bottles = bottles;
	}

	public final List<NoPdfItem> getNopdfs() {
		return nopdfs;
	}

	public final void setNopdfs(List<NoPdfItem> nopdfs) {
		this.nopdfs = nopdfs;
	}

	/**
	 * Определяем тип чека (1 - Bottle; 2 - nopdf), исходя из присутствия типов элементов: Bottle или nopdf
	 *
	 * @param doc DOM документ
	 * @return тип чека
	 */
	public static int detectKindFromDocument(Document doc) {
		// Counts matching elements at any depth: 3 Bottle and 0 nopdf give kind 1, while 2 and 1,
		// or 0 and 0, fall through to the exception.
		int alcoItems = doc.getElementsByTagName("Bottle").getLength();
		int beerItems = doc.getElementsByTagName("nopdf").getLength();
		if (alcoItems > 0 && beerItems == 0) {
			return 1;
		}
		if (beerItems > 0 && alcoItems == 0) {
			return 2;
		}
		throw new IllegalArgumentException("Ошибка определения типа документа. Ожидается присутствие элементов : Bottle или nopdf");
	}

	public static int detectKindFromFile(File file) throws IOException {
		try {
			DocumentBuilder documentBuilder = XmlHelper.newDocumentBuilder();
			// Parse failures become IllegalArgumentException, while an IOException from reading
			// the file passes through unchanged.
			Document doc = documentBuilder.parse(file);
			return detectKindFromDocument(doc);
		} catch (ParserConfigurationException | SAXException ex) {
			LOG.error("Ошибка разбора полученного XML файла [" + file + "]", ex);
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Определяем тип чека (1 - Bottle; 2 - nopdf), исходя из заполненных списков товаров
	 *
	 * @return тип чека
	 */
	public final int ticketKind() {
		// Tests the other collection for null, not emptiness: after BottleFormat.fillItems nopdfs
		// stays null and the result is 1, but 2 bottles with nopdfs set to an empty list throw.
		if (bottles != null && bottles.size() > 0 && nopdfs == null) {
			return 1;
		}
		if (nopdfs != null && nopdfs.size() > 0 && bottles == null) {
			return 2;
		}
		throw new IllegalArgumentException("Ошибка определения типа документа. Ожидается присутствие элементов : Bottle или nopdf");
	}

	@Override
	public String toString() {
		// A null collection prints as nothing, both collections are joined under products, and
		// name is not printed.
		String bottlesStr = bottles != null ? bottles.toString() : "";
		String nopdfStr = nopdfs != null ? nopdfs.toString() : "";
		return "Ticket{" +
				"inn=" + inn +
				", kpp=" + kpp +
				", address=" + address +
				", cashboxId=" + cashboxId +
				", sequenceId=" + sequenceId +
				", ticketId=" + ticketId +
				", rawDate=" + rawDate +
				", products=" + bottlesStr + nopdfStr +
				'}';
	}
}
