/*
 * Checks that a new database in a temporary folder gets the tables of all three stores. It also
 * checks that one row in each store, plus the inserted-ticket counter, is found again after
 * shutdown and a second open of the same folder.
 */
package es.zensavia.transport;

import static es.zensavia.transport.pojo.EnvelopeStates.NOT_SENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseManagerTest {
    @TempDir
    Path dir;

    @Test
    void newDatabaseGetsTablesAndKeepsRowsAfterShutdown() throws Exception {
        String name = dir.resolve("transportDB").toString();
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.setDatabaseName(name);
        manager.open();
        try {
            manager.getTicketRepository().save("ticket".getBytes(StandardCharsets.UTF_8), "u-1", null);
            manager.getDocumentRepository().insert("doc".getBytes(StandardCharsets.UTF_8), "d-1", "WayBill", null);
            // A null content stream is accepted for an incoming envelope.
            manager.getArchiveRepository().insertEnvelope("r-1", "f-1", "Ticket", null);
            assertEquals(1, manager.getTicketRepository().getInsertedCount());
        } finally {
            manager.shutdown();
        }

        DatabaseManager reopened = DatabaseManager.getInstance();
        // After shutdown, getInstance hands out a new manager rather than the closed one.
        assertNotSame(manager, reopened);
        reopened.setDatabaseName(name);
        reopened.open();
        try {
            assertEquals(1, reopened.getTicketRepository().countByStates());
            // Per-type counts come back as strings, so one row reads as "1".
            assertEquals("1", reopened.getDocumentRepository().countByDocType().get("WayBill"));
            assertEquals("1", reopened.getArchiveRepository().countByDocType().get("Ticket"));
            assertEquals(1, reopened.getTicketRepository().getInsertedCount());
            // Compressing the ticket table must keep its rows readable, as the lookup after it
            // checks.
            reopened.compressTable("TICKET_ENVELOPE");
            assertNotNull(reopened.getTicketRepository().findByUuidAndStates("u-1", NOT_SENT));
        } finally {
            reopened.shutdown();
        }
    }
}
