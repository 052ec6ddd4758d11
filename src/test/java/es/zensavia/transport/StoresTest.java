/*
 * Exercises the ticket, outgoing-document and incoming-document stores on a fresh database opened
 * before each test and shut down after it. Each test inserts a few rows and changes their states,
 * through the store methods or, where none exists, through direct SQL on the store's connection.
 * It then checks lookups by id, UUID, reply id, file id, type and state, counts per state and per
 * type, and deletions. The helpers turn strings into UTF-8 bytes, run raw SQL, read the RESPONSE
 * column and reduce result lists to id sets so comparisons ignore order.
 */
package es.zensavia.transport;

import static es.zensavia.transport.pojo.EnvelopeStates.IO_ERROR;
import static es.zensavia.transport.pojo.EnvelopeStates.NOT_SENT;
import static es.zensavia.transport.pojo.EnvelopeStates.SENT;
import static es.zensavia.transport.pojo.EnvelopeStates.SERVER_ERROR_READ;
import static es.zensavia.transport.pojo.EnvelopeStates.SUCCESS;
import static es.zensavia.transport.pojo.EnvelopeStates.SUCCESS_READ;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.zensavia.transport.receipt.ClientDocumentEnvelope;
import es.zensavia.transport.receipt.ServerEnvelope;
import es.zensavia.transport.receipt.TicketEnvelope;

/** The three stores as DatabaseManager hands them out, on a new database in a temporary folder. */
class StoresTest {
    @TempDir
    Path dir;
    private DatabaseManager db;

    /**
     * Runs before every test, so each test starts from a new database in its own temporary folder.
     */
    @BeforeEach
    void open() throws Exception {
        db = DatabaseManager.getInstance();
        db.setDatabaseName(dir.resolve("transportDB").toString());
        db.open();
    }

    @AfterEach
    void shutdown() {
        db.shutdown();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Runs an UPDATE that the stores have no method for, such as setting a state or a date. */
    private static void update(TransportUtils store, String sql, Object... values) throws SQLException {
        // Each call takes its own connection from the store and closes it; values bind to
        // placeholders by position, starting at 1.
        try (Connection c = store.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** Reads the RESPONSE blob, which the envelopes have no getter for. */
    private static String response(TransportUtils store, String table, long id) throws Exception {
        try (Connection c = store.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT RESPONSE FROM " + table + " WHERE ID=?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // The row is assumed to exist; the result of next() is not checked.
                rs.next();
                return new String(TransportUtils.readBlob(rs, 1), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Reduces results to a set of ids so assertions do not depend on row order.
     */
    private static <T> Set<Long> ids(Collection<T> items, ToLongFunction<T> id) {
        return items.stream().map(id::applyAsLong).collect(Collectors.toSet());
    }

    private static Set<Long> set(long... ids) {
        return Arrays.stream(ids).boxed().collect(Collectors.toSet());
    }

    @Test
    void tickets() throws Exception {
        TicketEnvelopeDao tickets = db.getTicketRepository();
        TicketEnvelope a = tickets.save(bytes("<a/>"), "a", bytes("digest"));
        TicketEnvelope b = tickets.save(bytes("<b/>"), "b", null);
        TicketEnvelope c = tickets.save(bytes("<c/>"), "c", null);
        TicketEnvelope read = tickets.findById(a.getId());
        assertEquals("a", read.getUuid());
        assertArrayEquals(bytes("<a/>"), read.getContent());
        assertArrayEquals(bytes("digest"), read.getDigest());
        // A ticket saved with a null digest reads back with a null digest, and an unknown id gives
        // null rather than an exception.
        assertNull(tickets.findById(b.getId()).getDigest());
        assertNull(tickets.findById(-1));

        assertTrue(tickets.updateState(b, SENT, bytes("ok")));
        // c is updated twice, so its attempt count reaches 2 and RESPONSE keeps only the last
        // response, "done".
        assertTrue(tickets.updateState(c, SENT, bytes("retry")));
        assertTrue(tickets.updateState(c, SUCCESS, bytes("done")));
        assertTrue(tickets.findById(c.getId()).toString().contains("state=" + SUCCESS + ", attempt=2"));
        assertEquals("done", response(tickets, "TICKET_ENVELOPE", c.getId()));

        assertEquals(b.getId(), tickets.findByUuidAndStates("b", NOT_SENT, SENT).getId());
        // c is now SUCCESS, so it is found only when SUCCESS is among the states asked for.
        assertNull(tickets.findByUuidAndStates("c", NOT_SENT, SENT));
        assertEquals(c.getId(), tickets.findByUuidAndStates("c", NOT_SENT, SENT, SUCCESS).getId());
        // b is SENT and c is SUCCESS, giving 2; with no states at all every row counts, giving 3.
        assertEquals(2, tickets.countByStates(SENT, SUCCESS));
        assertEquals(3, tickets.countByStates());
        // a is still NOT_SENT and b is SENT; c is left out as SUCCESS.
        assertEquals(set(a.getId(), b.getId()), new HashSet<>(tickets.findIdsByStates(NOT_SENT, SENT)));

        // Create times are set directly, a earliest and c latest, so the minimum depends on which
        // states are included.
        String sql = "UPDATE TICKET_ENVELOPE SET CREATE_TIMESTAMP=? WHERE ID=?";
        update(tickets, sql, Timestamp.valueOf("2026-01-01 10:00:00"), a.getId());
        update(tickets, sql, Timestamp.valueOf("2026-02-01 10:00:00"), b.getId());
        update(tickets, sql, Timestamp.valueOf("2026-03-01 10:00:00"), c.getId());
        // Only c is SUCCESS, so its time is the minimum; asking for all three states gives a's
        // earliest time.
        assertEquals(Timestamp.valueOf("2026-03-01 10:00:00").getTime(), tickets.findMinCreateDate(SUCCESS).getTime());
        assertEquals(Timestamp.valueOf("2026-01-01 10:00:00").getTime(),
                tickets.findMinCreateDate(SENT, SUCCESS, NOT_SENT).getTime());
        // No row is in IO_ERROR, so the result is null.
        assertNull(tickets.findMinCreateDate(IO_ERROR));

        // Deleting by UUID reports whether a row went; a second delete of the same UUID finds
        // nothing.
        assertTrue(tickets.deleteByUuid("a"));
        assertFalse(tickets.deleteByUuid("a"));
        // With argument 0 both remaining rows are removed, and the inserted counter below still
        // shows all three saves.
        assertEquals(2, tickets.deleteOlderThan(0));
        assertEquals(0, tickets.countByStates());
        assertEquals(3, tickets.getInsertedCount());
    }

    @Test
    void outgoingDocuments() throws Exception {
        ClientDocumentEnvelopeDao docs = db.getDocumentRepository();
        ClientDocumentEnvelope d1 = docs.insert(bytes("<d1/>"), "d1", "WayBill", bytes("sig"));
        ClientDocumentEnvelope d2 = docs.insert(bytes("<d2/>"), "d2", "WayBill", null);
        ClientDocumentEnvelope d3 = docs.insert(bytes("<d3/>"), "d3", "ActWriteOff", null);
        assertTrue(docs.updateStateAndResponse(d2, SENT, bytes("accepted")));
        // d3 gets a single update, so its attempt count is 1.
        assertTrue(docs.updateState(d3, SUCCESS));
        assertEquals("accepted", response(docs, "CLIENT_DOCUMENT_ENVELOPE", d2.getId()));
        assertTrue(docs.findById(d3.getId()).toString().contains("state=" + SUCCESS + ", attempt=1"));

        // d1 never changed state, d2 is SENT and d3 is SUCCESS, which fixes each id set below; no
        // states means all rows.
        assertEquals(set(d1.getId(), d2.getId()), ids(docs.findEnvelopes(NOT_SENT, SENT), ClientDocumentEnvelope::getId));
        assertEquals(3, docs.findEnvelopes().size());
        assertEquals(set(d2.getId(), d3.getId()), ids(docs.findSummaries(SENT, SUCCESS), s -> s.getId()));
        assertEquals(set(d1.getId(), d3.getId()), new HashSet<>(docs.findIds(NOT_SENT, SUCCESS)));

        assertEquals(d2.getId(), docs.findByUuid("d2", SENT).getId());
        assertNull(docs.findByUuid("d2", NOT_SENT));
        // findByUuid matches only when the row's current state is among those given.
        assertEquals(SENT, docs.findByUuid("d2", NOT_SENT, SENT).getState());
        ClientDocumentEnvelope read = docs.findById(d1.getId());
        assertEquals("d1", read.getUuid());
        assertEquals("WayBill", read.getType());
        assertArrayEquals(bytes("sig"), read.getDigest());

        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("ActWriteOff", "1");
        expected.put("WayBill", "1");
        // Counts are strings keyed by type; map equality ignores the insertion order of expected.
        assertEquals(expected, docs.countByDocType(SENT, SUCCESS));
        assertEquals(2, docs.countByDocType().size());

        assertTrue(docs.updateState(d1, SENT));
        // read was fetched before d1 became SENT, and deleting it removes nothing, while a freshly
        // read copy removes the row; delete therefore matches on more than the id.
        assertEquals(0, docs.delete(read));
        assertEquals(1, docs.delete(docs.findById(d1.getId())));
        // d2 and d3 remain, and both go.
        assertEquals(2, docs.deleteOlderThan(0));
        assertTrue(docs.findEnvelopes().isEmpty());
    }

    @Test
    void incomingDocuments() throws Exception {
        ServerDocumentEnvelopeDao archive = db.getArchiveRepository();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WayBill>Накладная</WayBill>";
        int id1 = archive.insertEnvelope("r1", "f1", "WayBill", new ByteArrayInputStream(bytes(xml)));
        int id2 = archive.insertEnvelope("r1", "f2", "Ticket", new ByteArrayInputStream(bytes("<Ticket/>")));
        // This content starts with a byte order mark; findByFileId below returns its xmlContent
        // equal to xml, without the mark.
        int id3 = archive.insertEnvelope("r2", "f3", "WayBill", new ByteArrayInputStream(bytes("\uFEFF" + xml)));
        // No store method sets an incoming envelope's state, so it is written through SQL; id1
        // keeps the initial NOT_SENT.
        update(archive, "UPDATE SERVER_DOCUMENT_ENVELOPE SET STATE=? WHERE ID=?", SUCCESS_READ, id2);
        update(archive, "UPDATE SERVER_DOCUMENT_ENVELOPE SET STATE=? WHERE ID=?", SERVER_ERROR_READ, id3);

        // A null type means any type, and so do the blank and empty strings used below.
        assertEquals(set(id1, id2), ids(archive.findByDocTypeAndStates(null, NOT_SENT, SUCCESS_READ), ServerEnvelope::getId));
        assertEquals(set(id1), ids(archive.findByDocTypeAndStates("WayBill", NOT_SENT, SUCCESS_READ), ServerEnvelope::getId));
        // With no states every row matches.
        assertEquals(3, archive.findByDocTypeAndStates(" ").size());
        assertEquals(set(id2, id3),
                ids(archive.findSummariesByDocTypeAndStates("", SUCCESS_READ, SERVER_ERROR_READ), s -> s.getId()));
        assertEquals(set(id3),
                ids(archive.findSummariesByDocTypeAndStates("WayBill", SUCCESS_READ, SERVER_ERROR_READ), s -> s.getId()));

        assertEquals(set(id1, id2), ids(archive.findByReplyId("r1"), ServerEnvelope::getId));
        assertEquals(set(id1, id2), ids(archive.findSummariesByReplyId("r1"), s -> s.getId()));
        assertEquals("r1", archive.findSummariesByReplyId("r1").get(0).getReplyId());
        assertEquals(xml, archive.findById(id1).xmlContent());
        assertNull(archive.findById(-1));
        // The type match ignores case, but the returned envelope keeps the type as it was stored.
        ServerEnvelope ticket = archive.findByReplyIdAndDocType("r1", "tICKET");
        assertEquals(id2, ticket.getId());
        assertEquals("Ticket", ticket.getType());
        assertEquals(xml, archive.findByFileId("f3").xmlContent());
        assertNull(archive.findByFileId("f9"));

        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("Ticket", "1");
        expected.put("WayBill", "1");
        assertEquals(expected, archive.countByDocType(SUCCESS_READ, SERVER_ERROR_READ));
        // With no states both WayBill rows, id1 and id3, count.
        assertEquals("2", archive.countByDocType().get("WayBill"));

        // deleteById is true only when a row was removed, and two rows remain afterwards.
        assertTrue(archive.deleteById(id1));
        assertFalse(archive.deleteById(id1));
        assertEquals(2, archive.findByDocTypeAndStates(null).size());
    }
}
