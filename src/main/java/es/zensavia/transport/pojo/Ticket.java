/*
 * Holds one fiscal cheque: header attributes as plain strings, plus a product collection that is
 * either a set of bottles or a list of nopdf items. The static getType overloads pick the cheque
 * type from a parsed document or file by counting Bottle and nopdf elements. The instance getType
 * picks it from which collection is filled, and TicketParserFactory uses that type number to
 * choose a parser. Mixing both product kinds, or having neither, is rejected with
 * IllegalArgumentException.
 */
package es.zensavia.transport.pojo;

import es.zensavia.transport.util.XML;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Ticket implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(Ticket.class);

    // Для покупки алкоголя
    public static final int ALCO_TICKET_TYPE = 1;

    // Для покупки пива
    public static final int BEER_TICKET_TYPE = 2;

    /**
     * These are the tag names getType counts, and they match the elements the alcohol and beer
     * parsers read.
     */
    public static final String ALCO_ELEMENT = "Bottle";

    public static final String BEER_ELEMENT = "nopdf";

    /**
     * Stays null until it is set or addBottle is first called; the instance getType relies on the
     * unused collection staying null.
     */
    private Set<Bottle> bottles;

    private List<NoPDF> nopdfs;

    /**
     * Every header value is kept as the raw attribute string; for example, date holds the datetime
     * text unparsed.
     */
    private String inn;
    private String kpp;
    private String address;
    private String cashboxId;
    private String sequenceId;
    private String ticketId;
    private String date;
    private String name;

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getKpp() {
        return kpp;
    }

    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCashboxId() {
        return cashboxId;
    }

    public void setCashboxId(String cashboxId) {
        this.cashboxId = cashboxId;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<Bottle> getBottles() {
        return bottles;
    }

    public void setBottles(Set<Bottle> bottles) {
        this.bottles = bottles;
    }

    /**
     * Creates the set lazily, so a ticket built by hand needs no setBottles call first.
     */
    public void addBottle(Bottle bottle) {
        if (bottles == null) {
            bottles = new LinkedHashSet<>();
        }
        bottles.add(bottle);
    }

    public List<NoPDF> getNopdfs() {
        return nopdfs;
    }

    public void setNopdfs(List<NoPDF> nopdfs) {
        this.nopdfs = nopdfs;
    }

    public void addNopdf(NoPDF nopdf) {
        if (nopdfs == null) {
            nopdfs = new ArrayList<>();
        }
        nopdfs.add(nopdf);
    }

    /**
     * Example: 2 Bottle and 0 nopdf elements give ALCO_TICKET_TYPE, while one of each, or none at
     * all, throws IllegalArgumentException.
     */
    public static int getType(Document doc) {
        int alcoCount = doc.getElementsByTagName(ALCO_ELEMENT).getLength(); // Количество покупок водки

        int beerCount = doc.getElementsByTagName(BEER_ELEMENT).getLength(); // Количество покупок пива

        if (alcoCount > 0 && beerCount == 0) return ALCO_TICKET_TYPE;
        if (beerCount > 0 && alcoCount == 0) return BEER_TICKET_TYPE;
        throw new IllegalArgumentException("Ошибка определения типа документа. Ожидается присутствие элементов : "+ALCO_ELEMENT+" или "+BEER_ELEMENT);
    }

    /**
     * Parse and parser-setup failures are logged and rethrown as IllegalArgumentException, while
     * I/O errors pass through as IOException.
     */
    public static int getType(File file) throws IOException {
        try {
            DocumentBuilder docBuilder = XML.createDocumentBuilder();
            Document document = docBuilder.parse(file);
            return getType(document);
        } catch (ParserConfigurationException | SAXException e) {
            log.error("Ошибка разбора полученного XML файла ["+file+"]", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Stricter than the document check: the other collection must be null, not merely empty, so a
     * bottle set plus an empty nopdf list still throws.
     */
    public int getType() {
        if (bottles != null && bottles.size() > 0 && nopdfs == null) return ALCO_TICKET_TYPE;
        if (nopdfs != null && nopdfs.size() > 0 && bottles == null) return BEER_TICKET_TYPE;
        throw new IllegalArgumentException("Ошибка определения типа документа. Ожидается присутствие элементов : "+ALCO_ELEMENT+" или "+BEER_ELEMENT);
    }

    /**
     * An absent collection prints as an empty string, and both collections are concatenated after
     * products=.
     */
    @Override
    public String toString() {
        String bottles = this.bottles != null ? this.bottles.toString() : "";
        String nopdfs = this.nopdfs != null ? this.nopdfs.toString() : "";
        return "Ticket{" +
                "inn=" + getInn() + ", " +
                "kpp=" + getKpp() + ", " +
                "address=" + getAddress() + ", " +
                "cashboxId=" + getCashboxId() + ", " +
                "sequenceId=" + getSequenceId() + ", " +
                "ticketId=" + getTicketId() + ", " +
                "rawDate=" + getDate() + ", " +
                "products=" + bottles + nopdfs + '}';
    }
}
