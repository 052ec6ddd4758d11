/*
 * Stores ticket envelopes in the TICKET_ENVELOPE table and reads, counts, updates and deletes them
 * over JDBC, using the dataSource inherited from AbstractDAO. Each public method opens its own
 * connection and statement in try-with-resources, so no connection or transaction is shared
 * between calls. Queries that filter by state build an IN list with one placeholder per state
 * value and bind the values in order. Full-row reads go through the same column order (ID,
 * ATTEMPT, STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID), and every SQLException or
 * IOException is logged and rethrown as a RuntimeException.
 */
package es.zensavia.transport;

import es.zensavia.transport.pojo.Ticket;
import es.zensavia.transport.pojo.TicketEnvelope;
import es.zensavia.transport.util.Generator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TicketDAO extends AbstractDAO {

    private static final Logger log = LoggerFactory.getLogger(TicketDAO.class);

    /**
     * Returns every envelope whose STATE is one of the given values, in whatever order the
     * database yields them; with no states the appended clause is whatever
     * createWhereStateInClause produces for an empty array.
     */
    public List<TicketEnvelope> getTickets(Integer... states) {
        if (log.isDebugEnabled()) {
            // The join runs only when debug is on, so the string is not built on every call.
            String strStates = StringUtils.join(states, ",");
            log.debug("Получения списка тикетов для отправки в статусах: {}", strStates);
        }
        String sql = "SELECT ID, ATTEMPT, STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID FROM TICKET_ENVELOPE";
        sql += createWhereStateInClause(states);
        log.trace(sql);
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // Binds state i to placeholder i+1, so the clause appended above must hold exactly
                // one placeholder per state, in the same order as the array.
                for (int i = 0; i < states.length; i++) {
                    ps.setInt(i + 1, states[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    List<TicketEnvelope> tickets = new ArrayList<>();
                    while (rs.next()) {
                        TicketEnvelope ti = new TicketEnvelope();
                        Long id = rs.getLong(1);
                        int attempt = rs.getInt(2);
                        int state = rs.getInt(3);
                        byte[] response = blob(rs, 4);
                        ti.setResponse(response);
                        byte[] content = blob(rs, 5);
                        ti.setContent(content);
                        Timestamp createTimestamp = rs.getTimestamp(6);
                        // Copies the timestamp's milliseconds into a plain java.util.Date for the
                        // same instant; rows are expected to have a non-null CREATE_TIMESTAMP
                        // here.
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(createTimestamp.getTime());
                        Date createDate = cal.getTime();
                        // DIGEST may be NULL, in which case the envelope's digest is left unset
                        // rather than set to an empty array.
                        Blob digest = rs.getBlob(7);
                        if (digest != null) {
                            try {
                                // Reads the whole LOB into memory, and the finally block frees it
                                // even when the read throws.
                                try (InputStream binaryStream = digest.getBinaryStream()) {
                                    ti.setDigest(IOUtils.toByteArray(binaryStream));
                                }
                            } finally {
                                digest.free();
                            }
                        }
                        String uuid = rs.getString(8);
                        ti.setId(id);
                        ti.setAttempt(attempt);
                        ti.setState(state);
                        ti.setResponse(response);
                        ti.setCreateDate(createDate);
                        ti.setUUID(uuid);
                        tickets.add(ti);
                    }
                    return tickets;
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения списка отправок тикета", e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            log.error("Ошибка получения тикета", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores new content under a freshly generated UUID with no digest.
     */
    public TicketEnvelope insertTicket(byte[] content) {
        String uuid = Generator.generateUUID();
        return insert(content, uuid, null);
    }

    /**
     * Inserts one row and returns an envelope built from the arguments and the generated ID;
     * state, attempt, response and creation date are not read back and stay unset on the returned
     * object.
     */
    public TicketEnvelope insert(byte[] content, String uuid, byte[] digest) {
        String sql = "INSERT INTO TICKET_ENVELOPE (CONTENT, UUID, DIGEST) VALUES (?, ?, ?)";
        try (Connection conn = dataSource.getConnection()) {
            // RETURN_GENERATED_KEYS makes the driver report the ID assigned to the new row, which
            // is read below.
            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                // content must be non-null, because ByteArrayInputStream rejects a null array.
                ps.setBlob(1, new ByteArrayInputStream(content));
                ps.setString(2, uuid);
                // A null digest is written as SQL NULL of type BLOB, not as an empty LOB.
                if (digest == null) {
                    ps.setNull(3, Types.BLOB);
                } else {
                    ps.setBlob(3, new ByteArrayInputStream(digest));
                }
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    // With no generated key the new ID cannot be known, so the method fails rather
                    // than returning an envelope without an ID.
                    if (rs.next()) {
                        Long id = rs.getLong(1);
                        TicketEnvelope ti = new TicketEnvelope();
                        ti.setId(id);
                        ti.setUUID(uuid);
                        ti.setDigest(digest);
                        ti.setContent(content);
                        return ti;
                    } else {
                        throw new RuntimeException("Unknown id");
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка сохранения нового документа", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the creation time of the oldest envelope in the given states, or of the whole table
     * when no states are given, and null when nothing matches.
     */
    public Date getMinDate(Integer... states) {
        if (log.isDebugEnabled()) {
            String strStates = StringUtils.join(states, ",");
            log.debug("Получения даты самого старого неотправленного тикета в статусах: {}", strStates);
        }
        String sql = "SELECT MIN(CREATE_TIMESTAMP) FROM TICKET_ENVELOPE";
        // For states {1, 3} this builds "SELECT MIN(CREATE_TIMESTAMP) FROM TICKET_ENVELOPE WHERE
        // STATE IN (?,?)"; an empty array leaves the query unfiltered.
        if (states.length > 0) {
            StringBuilder sb = new StringBuilder(sql);
            sb.append(" WHERE STATE IN (");
            for (int i = 0; i < states.length; i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append("?");
            }
            sb.append(")");
            sql = sb.toString();
        }
        log.trace(sql);
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < states.length; i++) {
                    ps.setInt(i + 1, states[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    // MIN over no rows still returns one row whose value is NULL, which the check
                    // below turns into a null result.
                    if (rs.next()) {
                        Timestamp createTimestamp = rs.getTimestamp(1);
                        if (rs.wasNull() || createTimestamp == null) {
                            return null;
                        }
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(createTimestamp.getTime());
                        return cal.getTime();
                    }
                    return null;
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения даты тикета", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts a Ticket to bytes with Java serialization through Commons Lang.
     */
    private static byte[] serialize(Ticket ticket) {
        return SerializationUtils.serialize(ticket);
    }

    /**
     * The cast throws ClassCastException if the stream holds an object that is not a Ticket.
     */
    private static Ticket deserialize(InputStream in) {
        return (Ticket) SerializationUtils.deserialize(in);
    }

    /**
     * Writes the new state and response and raises ATTEMPT by one in the same statement, so each
     * call counts as one attempt; response must be non-null.
     */
    public boolean setTicketState(TicketEnvelope envelope, int state, byte[] response) {
        log.debug("Отмечаем тикет с идентификатором {} об отправке: статус={}", envelope.getUUID(), state);
        String sql = "UPDATE TICKET_ENVELOPE SET STATE=?, RESPONSE=?, ATTEMPT=ATTEMPT+1 WHERE ID=?";
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, state);
                ps.setBlob(2, new ByteArrayInputStream(response));
                ps.setLong(3, envelope.getId());
                int result = ps.executeUpdate();
                // True only when exactly one row matched the envelope's ID; a missing row gives
                // false instead of an exception.
                return result == 1;
            }
        } catch (SQLException e) {
            log.error("Ошибка изменения статуса :" + envelope.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up one envelope by UUID, optionally limited to the given states, and returns null when
     * no row matches.
     */
    public TicketEnvelope getTicket(String uuid, Integer... states) {
        if (log.isDebugEnabled()) {
            String strStates = StringUtils.join(states, ",");
            log.debug("Получения тикета c [uuid={}] в статусах: {}", uuid, strStates);
        }
        String sql = "SELECT ID, ATTEMPT, STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID FROM TICKET_ENVELOPE WHERE UUID=?";
        // For uuid "u" and states {0, 2} the query ends "WHERE UUID=? AND STATE IN (?,?)", binding
        // "u" to 1, 0 to 2 and 2 to 3.
        if (states.length > 0) {
            StringBuilder sb = new StringBuilder(sql);
            sb.append(" AND STATE IN (");
            for (int i = 0; i < states.length; i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append("?");
            }
            sb.append(")");
            sql = sb.toString();
        }
        log.trace(sql);
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid);
                for (int i = 0; i < states.length; i++) {
                    // Offset is 2 because placeholder 1 already holds the UUID.
                    ps.setInt(i + 2, states[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    // Only the first matching row is used; any further rows with the same UUID are
                    // ignored.
                    if (rs.next()) {
                        return createEnvelope(rs);
                    }
                    return null;
                }
            }
        } catch (SQLException | IOException e) {
            log.error("Ошибка получения тикета", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same lookup as above but by primary key and without a state filter.
     */
    public TicketEnvelope getTicket(long id) {
        log.debug("Получения тикета c [id={}]", id);
        String sql = "SELECT ID, ATTEMPT, STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID FROM TICKET_ENVELOPE WHERE ID=?";
        log.trace(sql);
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return createEnvelope(rs);
                    }
                    return null;
                }
            }
        } catch (SQLException | IOException e) {
            log.error("Ошибка получения тикета", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes envelopes created at or before the current local time minus daysBefore days and
     * returns how many rows went.
     */
    public int deleteObsoleteTicket(int daysBefore) {
        String sql = "DELETE FROM TICKET_ENVELOPE WHERE CREATE_TIMESTAMP <= ?";
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                Calendar cal = Calendar.getInstance();
                // With daysBefore 30, a run at 10:00 deletes rows created up to 10:00 thirty days
                // earlier; 0 removes everything created up to now.
                cal.add(Calendar.DAY_OF_MONTH, -1 * daysBefore);
                Date time = cal.getTime();
                log.info("Удаление старых тикетов с датой ранее: {}", time);
                Timestamp ts = new Timestamp(time.getTime());
                ps.setTimestamp(1, ts);
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            log.error("Ошибка удаления старых тикетов", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes every envelope in one state and returns the number of rows deleted, 0 when none
     * match.
     */
    public int deleteTicketInState(int state) {
        String sql = "DELETE FROM TICKET_ENVELOPE WHERE STATE= ?";
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                log.info("Удаление тикетов в статусе: {}", state);
                ps.setInt(1, state);
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            log.error("Ошибка удаления тикетов в статусе:" + state, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true only when exactly one row was deleted; if no row matched, or several shared the
     * UUID, it returns false even though those rows are gone.
     */
    public boolean deleteTicket(String uuid) {
        String sql = "DELETE FROM TICKET_ENVELOPE WHERE UUID = ?";
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                log.info("Удаление тикета c uuid: {}", uuid);
                ps.setString(1, uuid);
                int count = ps.executeUpdate();
                return count == 1;
            }
        } catch (SQLException e) {
            log.error("Ошибка удаления тикета c uuid: " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts envelopes in the given states, with the states bound to placeholders from index 1 as
     * in getTickets.
     */
    public int countTicketsInState(Integer... states) {
        if (log.isDebugEnabled()) {
            String strStates = StringUtils.join(states, ",");
            log.debug("Получения даты самого старого неотправленного тикета в статусах: {}", strStates);
        }
        String sql = "SELECT COUNT(*) FROM TICKET_ENVELOPE";
        sql += createWhereStateInClause(states);
        log.trace(sql);
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < states.length; i++) {
                    ps.setInt(i + 1, states[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT(*) always yields a row, so the 0 fallback is reached only if the
                    // driver returns none.
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                    return 0;
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения количества тикетов", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the stored INS value from the COUNTER row for TICKET_ENVELOPE instead of counting rows
     * in the table, and returns 0 when that row is absent.
     */
    public int countTicketsFromDatabaseInstall() {
        log.debug("Получения количество тикетов с момента установки: {}");
        String sql = "SELECT INS FROM COUNTER WHERE TABLE_NAME='TICKET_ENVELOPE'";
        log.trace(sql);
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                    return 0;
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения количества тикетов", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps the current row, in the shared column order, onto a new envelope without advancing the
     * cursor; the caller must have called next() and got true first.
     */
    private TicketEnvelope createEnvelope(ResultSet rs) throws SQLException, IOException {
        TicketEnvelope ti = new TicketEnvelope();
        Long id = rs.getLong(1);
        int attempt = rs.getInt(2);
        int state = rs.getInt(3);
        byte[] response = blob(rs, 4);
        ti.setResponse(response);
        byte[] content = blob(rs, 5);
        ti.setContent(content);
        // As in getTickets, CREATE_TIMESTAMP must be non-null for the Date copy to be made.
        Timestamp createTimestamp = rs.getTimestamp(6);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(createTimestamp.getTime());
        Date createDate = cal.getTime();
        // The digest LOB is copied out and then freed in finally, so its resources are released
        // whether or not the copy succeeds.
        Blob digest = rs.getBlob(7);
        if (digest != null) {
            try {
                try (InputStream binaryStream = digest.getBinaryStream()) {
                    ti.setDigest(IOUtils.toByteArray(binaryStream));
                }
            } finally {
                digest.free();
            }
        }
        String uuid = rs.getString(8);
        ti.setId(id);
        ti.setAttempt(attempt);
        ti.setState(state);
        ti.setResponse(response);
        ti.setCreateDate(createDate);
        ti.setUUID(uuid);
        return ti;
    }

    /**
     * Returns only the IDs of envelopes in the given states, so callers can load each full
     * envelope later through getTicket(long).
     */
    public List<Long> getTicketId(Integer... states) {
        // Unlike the other methods, the states are joined for the log message even when debug
        // logging is off.
        String strStates = StringUtils.join(states, ",");
        log.debug("Получение ID тикетов в статусах: {}", strStates);
        String sql = "SELECT ID FROM TICKET_ENVELOPE";
        sql += createWhereStateInClause(states);
        log.trace(sql);
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < states.length; i++) {
                    ps.setInt(i + 1, states[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    List<Long> tickets = new ArrayList<>();
                    while (rs.next()) {
                        Long id = rs.getLong(1);
                        tickets.add(id);
                    }
                    return tickets;
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения ID тикетов", e);
            throw new RuntimeException(e);
        }
    }

}
