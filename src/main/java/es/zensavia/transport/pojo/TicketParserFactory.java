/*
 * Hands out one shared parser per ticket type from a static map filled once at class load; an
 * unknown type returns null.
 */
package es.zensavia.transport.pojo;

import java.util.HashMap;
import java.util.Map;

public class TicketParserFactory {

    private static Map<Integer, TicketParser> parsers = new HashMap<>();

    static {
        parsers.put(Ticket.ALCO_TICKET_TYPE, new AlcoholTicketParser());
        parsers.put(Ticket.BEER_TICKET_TYPE, new BeerTicketParser());
    }

    public static TicketParser getTicketParser(int ticketType) {
        return parsers.get(ticketType);
    }
}
