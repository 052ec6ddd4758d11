/*
 * Runs the storage library end to end from the command line. The last argument names the embedded
 * database. Each earlier argument is a cheque file: its kind is detected, the matching format
 * parses it, and its XML is stored as a ticket under a fresh UUID, then marked SENT with a
 * response. The run then prints ticket counts, stores one outgoing WayBill and one incoming
 * ReplyRests document, and reads the reply back by reply id and type. The name must be set before
 * open(), and shutdown() sits in finally so the database closes even when a step throws.
 */
import static es.zensavia.transport.pojo.EnvelopeStates.NOT_SENT;
import static es.zensavia.transport.pojo.EnvelopeStates.SENT;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import es.zensavia.transport.ClientDocumentEnvelopeDao;
import es.zensavia.transport.DatabaseManager;
import es.zensavia.transport.ServerDocumentEnvelopeDao;
import es.zensavia.transport.TicketEnvelopeDao;
import es.zensavia.transport.receipt.Receipt;
import es.zensavia.transport.receipt.TicketEnvelope;
import es.zensavia.transport.receipt.TicketFormat;
import es.zensavia.transport.receipt.TicketFormatRegistry;

/**
 * Uses the library as a caller would: reads cheques, keeps them as tickets, then stores one
 * outgoing and one incoming document. Arguments: cheque files, then the database folder.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Example <cheque.xml>... <database folder>");
            System.exit(2);
        }
        DatabaseManager db = DatabaseManager.getInstance();
        // The last argument is the database folder; it must be set before open().
        db.setDatabaseName(args[args.length - 1]);
        db.open();
        try {
            TicketEnvelopeDao tickets = db.getTicketRepository();
            // Stops one short of the end so the folder argument is never read as a cheque.
            for (int i = 0; i < args.length - 1; i++) {
                File file = new File(args[i]);
                // A cheque holding both item kinds, neither, or malformed XML throws
                // IllegalArgumentException here, which ends the whole run after finally closes the
                // database.
                int kind = Receipt.detectKindFromFile(file);
                TicketFormat format = TicketFormatRegistry.forType(kind);
                Receipt receipt = format.readTicket(file);
                System.out.println("Receipt " + file.getName() + " (kind " + kind + "): " + receipt);

                String uuid = UUID.randomUUID().toString();
                // false asks for compact XML with no line breaks; those bytes become the ticket
                // content.
                byte[] xml = format.toXml(receipt, false).getBytes(StandardCharsets.UTF_8);
                TicketEnvelope ticket = tickets.save(xml, uuid, null);
                // Moves the ticket from its initial NOT_SENT state to SENT and stores the response
                // bytes, so the lookup below by SENT finds it.
                tickets.updateState(ticket, SENT, "accepted".getBytes(StandardCharsets.UTF_8));
                System.out.println("Saved ticket: " + tickets.findByUuidAndStates(uuid, SENT));
            }
            System.out.println("Tickets not sent or sent: " + tickets.countByStates(NOT_SENT, SENT));
            // This counter counts every save, including rows later deleted, and survives reopening
            // the database.
            System.out.println("Tickets saved since the database was made: " + tickets.getInsertedCount());

            ClientDocumentEnvelopeDao documents = db.getDocumentRepository();
            documents.insert("<WayBill/>".getBytes(StandardCharsets.UTF_8), UUID.randomUUID().toString(), "WayBill", null);
            System.out.println("Outgoing documents not sent, by type: " + documents.countByDocType(NOT_SENT));

            ServerDocumentEnvelopeDao archive = db.getArchiveRepository();
            String replyId = UUID.randomUUID().toString();
            String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ReplyRests><Rest ean=\"4601234567890\" quantity=\"12\"/></ReplyRests>";
            archive.insertEnvelope(replyId, "file-" + replyId, "ReplyRests",
                    new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
            System.out.println("Incoming documents not read, by type: " + archive.countByDocType(NOT_SENT));
            System.out.println("Incoming document: " + archive.findByReplyIdAndDocType(replyId, "ReplyRests").xmlContent());

            db.compressTable("TICKET_ENVELOPE");
        } finally {
            db.shutdown();
        }
    }
}
