package es.zensavia.transport.pojo;

import es.zensavia.transport.util.XML;
import es.zensavia.transport.util.xml.Attributor;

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

/**
 * Subclasses supply product parsing and serialization; shared header attributes live here.
 */
public abstract class TicketParser {

    private static final Logger log = LoggerFactory.getLogger(TicketParser.class);

    // Формат даты и времени на фискальном чеке
    public static final String DATE_TIME_FORMAT = "ddMMyyHHmm";

    // Возраст чека в днях
    public static final int TICKET_AGE_DAYS = 3;

    public static final String ENCODING = "UTF-8";

    /**
     * Парсит полученный XML файл, имеющий структуру чека
     * @param file Полученный XML файл чека
     * @return Распарсенная сущность чека
     * @throws IOException Если возникла ошибка ввода/вывода при разборе файла
     */
    public Ticket parseXML(File file) throws IOException {
        // All parse failures surface as IllegalArgumentException, including getType-style errors
        // from subclasses; only IOException passes through unchanged.
        try {
            DocumentBuilder docBuilder = XML.createDocumentBuilder();
            Document document = docBuilder.parse(file);
            return parseXML(document);
        } catch (XPathException | IllegalArgumentException e) { // Ошибка XPath
            log.error("Ошибка разбора XML структуры чека", e);
            throw new IllegalArgumentException(e);
        } catch (ParserConfigurationException | SAXException e) { // Ошибка парсера документа
            log.error("Ошибка разбора полученного XML файла ["+file+"]", e);
            throw new IllegalArgumentException(e);
        }
    }

    public Ticket parseXML(Document document) throws IOException, XPathException {
        // Содержимое тега Cheque
        Element cheque = document.getDocumentElement();
        String inn = cheque.getAttribute("inn");
        String kpp = cheque.getAttribute("kpp");
        String address = cheque.getAttribute("address");
        String name = cheque.getAttribute("name");
        // XML attribute names differ from the field names: kassa to cashboxId, shift to
        // sequenceId, number to ticketId, datetime to date.
        String cashboxId = cheque.getAttribute("kassa");
        String sequenceId = cheque.getAttribute("shift");
        String ticketId = cheque.getAttribute("number");
        String date = cheque.getAttribute("datetime");

        Ticket ticket = new Ticket();
        ticket.setInn(inn);
        ticket.setKpp(kpp);
        ticket.setAddress(address);
        ticket.setCashboxId(cashboxId);
        ticket.setSequenceId(sequenceId);
        ticket.setTicketId(ticketId);
        ticket.setDate(date);
        ticket.setName(name);

        // Разбираем информацию по товарам (водка/пиво)
        parseProducts(ticket, document);

        return ticket;
    }

    abstract void parseProducts(Ticket ticket, Document document);

    /**
     * Сериализует сущность чека в виде XML строки
     * @param ticket - Сущность чека
     * @return Строку XML параметров, с корневым тегом Cheque
     * @throws ParserConfigurationException Если не удалось создать построитель XML документа
     * @throws TransformerException Ошибки при сериализации сущности чека в XML структуру
     */
    public String serialize(Ticket ticket) throws ParserConfigurationException, TransformerException {
        return serialize(ticket, false);
    }

    /**
     * Writes the header attributes under the same names parseXML reads, so output can be parsed
     * back.
     */
    public String serialize(Ticket ticket, boolean pretty) throws ParserConfigurationException, TransformerException {
        // Создаем новый пустой XML документ
        DocumentBuilder builder = XML.createDocumentBuilder();
        Document doc = builder.newDocument();

        // Main Element
        Element rootElement = doc.createElement("Cheque");
        Attributor chequeAttrs = new Attributor(doc, rootElement);
        chequeAttrs.put("inn", ticket.getInn());
        chequeAttrs.put("kpp", ticket.getKpp());
        chequeAttrs.put("address", ticket.getAddress());
        chequeAttrs.put("name", ticket.getName());
        chequeAttrs.put("kassa", ticket.getCashboxId());
        chequeAttrs.put("shift", ticket.getSequenceId());
        chequeAttrs.put("number", ticket.getTicketId());
        chequeAttrs.put("datetime", ticket.getDate());
        // The root must be appended before serializeProducts, which looks up "Cheque" by tag name
        // in the document.
        doc.appendChild(rootElement);
        // Продукты
        serializeProducts(ticket, doc);

        // Filling StringWriter with XML
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tfactory = TransformerFactory.newInstance();
        Transformer transformer = tfactory.newTransformer();
        // Форматирование XML
        if (pretty) {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Xalan-specific indent property; other transformers may ignore it, leaving
            // indentation unset.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        }
        DOMSource source = new DOMSource(doc);

        transformer.transform(source, result);

        return writer.toString();
    }

    abstract void serializeProducts(Ticket ticket, Document doc);
}
