package es.zensavia.transport.receipt;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import es.zensavia.transport.util.XmlHelper;
import ru.centerinform.xml.XmlElementWrapper;

/**
 * Базовый класс для читалок и писалок форматов чеков
 */
public abstract class TicketFormat {
	/**
	 * Shared header handling for all formats. Subclasses read and write only the item elements.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(TicketFormat.class);

	/**
	 * Читаем XML чек из файла.
	 *
	 * @param file файл чека
	 * @return объект чека
	 * @throws IOException если ошибка чтения чека
	 */
	public final Receipt readTicket(File file) throws IOException {
		// Every parse failure, including an IllegalArgumentException from a subclass's fillItems,
		// is rethrown as IllegalArgumentException. Only read errors leave as IOException.
		try {
			DocumentBuilder documentBuilder = XmlHelper.newDocumentBuilder();
			Document doc = documentBuilder.parse(file);
			return parseTicket(doc);
		} catch (XPathException | IllegalArgumentException ex) {
			LOG.error("Ошибка разбора XML структуры чека", ex);
			throw new IllegalArgumentException(ex);
		} catch (ParserConfigurationException | SAXException ex) {
			LOG.error("Ошибка разбора полученного XML файла [" + file + "]", ex);
			throw new IllegalArgumentException(ex);
		}
	}


	/**
	 * Преобразование DOM документа в объект чека
	 *
	 * @param doc объектная модель документа
	 * @return объект чека
	 */
	public final Receipt parseTicket(Document doc) throws IOException, XPathException {
		// The header is taken from the root element whatever its name. Missing attributes become
		// empty strings, not null.
		Element documentElement = doc.getDocumentElement();
		/* Общие поля */
		String inn = documentElement.getAttribute("inn");
		String kpp = documentElement.getAttribute("kpp");
		String address = documentElement.getAttribute("address");
		String name = documentElement.getAttribute("name");
		String cashboxId = documentElement.getAttribute("kassa");
		String sequenceId = documentElement.getAttribute("shift");
		String ticketId = documentElement.getAttribute("number");
		String rawDate = documentElement.getAttribute("datetime");

		// The header is filled before fillItems, so the subclass receives a receipt that already
		// has it.
		Receipt ticket = new Receipt();
		ticket.setInn(inn);
		ticket.setKpp(kpp);
		ticket.setAddress(address);
		ticket.setCashboxId(cashboxId);
		ticket.setSequenceId(sequenceId);
		ticket.setTicketId(ticketId);
		ticket.setRawDate(rawDate);
		ticket.setName(name);

		// наполняем ticket.items в зависимости от вида чека
		this.fillItems(ticket, doc);
		return ticket;
	}

	/**
	 * Хук для наполнения билета инфорамацией о купленных КДМ.
	 *
	 * @param doc    DOM документ
	 * @param ticket билет, который наполняем
	 */
	abstract void fillItems(Receipt ticket, Document doc);

	/**
	 * Сериализация чека в XML формат
	 *
	 * @param ticket чек
	 * @return строка с XML чеком
	 * @throws ParserConfigurationException ошибка конфигурации парсера
	 * @throws TransformerException         ошибка форматирования
	 */
	public final String toXml(Receipt ticket, boolean pretty) throws ParserConfigurationException, TransformerException {
		// Создаем корень документа
		DocumentBuilder documentBuilder = XmlHelper.newDocumentBuilder();
		// Attribute names mirror parseTicket, so the output can be read back by the same format.
		Document doc = documentBuilder.newDocument();
		Element chequeElement = doc.createElement("Cheque");
		XmlElementWrapper chequeEx = new XmlElementWrapper(doc, chequeElement);
		chequeEx.setAttribute("inn", ticket.getInn());
		chequeEx.setAttribute("kpp", ticket.getKpp());
		chequeEx.setAttribute("address", ticket.getAddress());
		chequeEx.setAttribute("name", ticket.getName());
		chequeEx.setAttribute("kassa", ticket.getCashboxId());
		chequeEx.setAttribute("shift", ticket.getSequenceId());
		chequeEx.setAttribute("number", ticket.getTicketId());
		chequeEx.setAttribute("datetime", ticket.getRawDate());

		// The root must be attached before writeItems, which finds Cheque by tag name in the
		// document. A created but unattached element is not found.
		doc.appendChild(chequeElement);
		// добавляем конкретные элементы покупки
		this.writeItems(ticket, doc);
		// Создаем трансформер
		StringWriter stringWriter = new StringWriter();
		StreamResult streamResult = new StreamResult(stringWriter);
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// Identity transform; pretty asks for indentation by two spaces.
		Transformer transformer = transformerFactory.newTransformer();
		if (pretty) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		DOMSource source = new DOMSource(doc);
		transformer.transform(source, streamResult);
		return stringWriter.toString();
	}

	/**
	 * Хук для записания в чек инфорамацией о купленных КДМ.
	 *
	 * @param doc    DOM документ
	 * @param ticket билет, который наполняем
	 */
	abstract void writeItems(Receipt ticket, Document doc);
}
