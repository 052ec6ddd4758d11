/*
 * Reads, inserts, updates and deletes rows of the CLIENT_DOCUMENT_ENVELOPE table over JDBC, using
 * connections from the inherited dataSource. Each public method opens its own connection and
 * prepared statement in try-with-resources, so calls share no connection or transaction state.
 * Queries filtered by state append the clause from createWhereStateInClause and then bind each
 * state in order from parameter 1. Full rows are turned into ClientDocumentEnvelope objects,
 * reading the blob columns into byte arrays, and lighter queries fill ClientDocumentEnvelopeLight.
 * Every SQLException, and any IOException from reading blobs, is logged and rethrown wrapped in a
 * RuntimeException.
 */
package es.zensavia.transport;

import es.zensavia.transport.pojo.ClientDocumentEnvelope;
import es.zensavia.transport.pojo.ClientDocumentEnvelopeLight;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientDocumentDAO extends AbstractDAO {

    private static final Logger log = LoggerFactory.getLogger(ClientDocumentDAO.class);

    /**
     * Returns every envelope whose STATE is one of the given values, with content, response and
     * digest bytes loaded. The states are bound at positions 1 to n in argument order, so the
     * appended clause must contain exactly one placeholder per state, in the same order. Rows are
     * mapped with the same column positions as getEnvelope.
     */
    public List<ClientDocumentEnvelope> getList(Integer... states) {
        // Joining the states is guarded so the string is only built when debug output will
        // actually be written.
        if (log.isDebugEnabled()) {
            String s = StringUtils.join(states, ",");
            log.debug("Получения списка накладных для отправки в статусах: {}", s);
        }
        String sql = "SELECT ID, ATTEMPT, STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID, DOC_TYPE FROM CLIENT_DOCUMENT_ENVELOPE";
        sql +=  createWhereStateInClause(states);
        log.trace(sql);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < states.length; i++) {
                ps.setInt(i + 1, states[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                List<ClientDocumentEnvelope> envelopes = new ArrayList<>();
                while (rs.next()) {
                    ClientDocumentEnvelope envelope = new ClientDocumentEnvelope();
                    Long id = rs.getLong(1);
                    int attempt = rs.getInt(2);
                    int state = rs.getInt(3);
                    byte[] response = blob(rs, 4);
                    envelope.setResponse(response);
                    byte [] content = blob(rs, 5);
                    envelope.setContent(content);
                    Timestamp createTimestamp = rs.getTimestamp(6);
                    // Copies the timestamp's millisecond value into a Calendar so that a
                    // java.util.Date, not the Timestamp subclass, is stored on the envelope.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(createTimestamp.getTime());
                    Date createDate = cal.getTime();
                    // The digest column is read as a Blob and freed in the finally block even if
                    // copying its stream fails; a SQL NULL leaves the envelope's digest unset.
                    Blob digest = rs.getBlob(7);
                    if (digest != null) {
                        try {
                            try (InputStream binaryStream = digest.getBinaryStream()) {
                                byte[] digestValue = IOUtils.toByteArray(binaryStream);
                                envelope.setDigest(digestValue);
                            }
                        } finally {
                            digest.free();
                        }
                    }
                    String uuid = rs.getString(8);
                    String docType = rs.getString(9);
                    envelope.setId(id);
                    envelope.setAttempt(attempt);
                    envelope.setState(state);
                    envelope.setResponse(response);
                    envelope.setCreateDate(createDate);
                    envelope.setUUID(uuid);
                    envelope.setType(docType);
                    envelopes.add(envelope);
                }
                return envelopes;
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
     * Same state filter as getList, but selects only ID, STATE, UUID and DOC_TYPE, so no blob data
     * is transferred.
     */
    public List<ClientDocumentEnvelopeLight> getLightList(Integer... states) {
        if (log.isDebugEnabled()) {
            String s = StringUtils.join(states, ",");
            log.debug("Получения списка накладных для отправки в статусах: {}", s);
        }
        String sql = "SELECT ID, STATE, UUID, DOC_TYPE FROM CLIENT_DOCUMENT_ENVELOPE";
        sql +=  createWhereStateInClause(states);
        log.trace(sql);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < states.length; i++) {
                ps.setInt(i + 1, states[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                List<ClientDocumentEnvelopeLight> envelopes = new ArrayList<>();
                while (rs.next()) {
                    ClientDocumentEnvelopeLight envelope = new ClientDocumentEnvelopeLight();
                    Long id = rs.getLong(1);
                    int state = rs.getInt(2);
                    String uuid = rs.getString(3);
                    String docType = rs.getString(4);
                    envelope.setId(id);
                    envelope.setState(state);
                    envelope.setUUID(uuid);
                    envelope.setType(docType);
                    envelopes.add(envelope);
                }
                return envelopes;
            }
        } catch (SQLException e) {
            log.error("Ошибка получения списка документов", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts a new row from the given content, uuid, type and optional digest, then returns an
     * envelope built from those same arguments plus the database-generated ID. Attempt, state and
     * creation date are not read back, so they stay unset on the returned object whatever defaults
     * the table assigns.
     */
    public ClientDocumentEnvelope insert(byte[] content, String uuid, String docType, byte[] digest) {
        String sql = "INSERT INTO CLIENT_DOCUMENT_ENVELOPE (CONTENT, UUID, DIGEST, DOC_TYPE) VALUES (?, ?, ?, ?)";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // The content array is streamed into the blob column.
            ps.setBlob(1, new ByteArrayInputStream(content));
            ps.setString(2, uuid);
            // A null digest is stored as a typed SQL NULL instead of passing a null stream to
            // setBlob.
            if (digest == null) {
                ps.setNull(3, Types.BLOB);
            } else {
                ps.setBlob(3, new ByteArrayInputStream(digest));
            }
            ps.setString(4, docType);
            ps.executeUpdate();
            // Reads the key produced through RETURN_GENERATED_KEYS; if the driver returns no key
            // row, the insert has already run but the method throws "Unknown id".
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    Long id = rs.getLong(1);
                    ClientDocumentEnvelope envelope = new ClientDocumentEnvelope();
                    envelope.setId(id);
                    envelope.setUUID(uuid);
                    envelope.setDigest(digest);
                    envelope.setContent(content);
                    envelope.setType(docType);
                    return envelope;
                } else {
                    throw new RuntimeException("Unknown id");
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка сохранения нового документа", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the earliest CREATE_TIMESTAMP among rows in the given states, or null when none
     * match.
     */
    public Date getMinDate(Integer... states) {
        if (log.isDebugEnabled()) {
            String s = StringUtils.join(states, ",");
            log.debug("Получения даты самого старого неотправленного тикета в статусах: {}", s);
        }
        String sql = "SELECT MIN(CREATE_TIMESTAMP) FROM CLIENT_DOCUMENT_ENVELOPE";
        sql +=  createWhereStateInClause(states);
        log.trace(sql);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < states.length; i++) {
                ps.setInt(i + 1, states[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // An aggregate with no matching rows still yields one row holding NULL, which is
                // caught by the null check below; the else branch covers a result with no rows at
                // all.
                if (rs.next()) {
                    Timestamp createTimestamp = rs.getTimestamp(1);
                    if (rs.wasNull() || createTimestamp == null) {
                        return null;
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(createTimestamp.getTime());
                    return cal.getTime();
                } else {
                    return null;
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения даты тикета", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the state, stores the response bytes and increments ATTEMPT by one in a single update.
     * Returns true only if exactly one row had the envelope's ID, so an ID with no row gives
     * false, not an exception.
     */
    public boolean setState(ClientDocumentEnvelope envelope, int state, byte[] response) {
        log.debug("Отмечаем об отправке: статус={}, {}", state, envelope.getId());
        String sql = "UPDATE CLIENT_DOCUMENT_ENVELOPE SET STATE=?, RESPONSE=?, ATTEMPT=ATTEMPT+1 WHERE ID=?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);) {
            ps.setInt(1, state);
            ps.setBlob(2, new ByteArrayInputStream(response));
            ps.setLong(3, envelope.getId());
            int result = ps.executeUpdate();
            return result == 1;
        } catch (SQLException e) {
            log.error("Ошибка изменения статуса :" + envelope.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as the other setState but leaves RESPONSE untouched; ATTEMPT is still incremented, so
     * each state change counts as an attempt.
     */
    public boolean setState(ClientDocumentEnvelope envelope, int state) {
        log.debug("Меняем статус документа: статус={} {}", state, envelope.getId());
        String sql = "UPDATE CLIENT_DOCUMENT_ENVELOPE SET STATE=?, ATTEMPT=ATTEMPT+1 WHERE ID=?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);) {
            ps.setInt(1, state);
            ps.setLong(2, envelope.getId());
            int result = ps.executeUpdate();
            return result == 1;
        } catch (SQLException e) {
            log.error("Ошибка изменения статуса :" + envelope.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up a full envelope by UUID, optionally limited to the given states. The UUID takes
     * parameter 1 and the states follow from parameter 2. With no states, the IN clause is left
     * out and any state matches.
     */
    public ClientDocumentEnvelope get(String uuid, Integer... states) {
        if (log.isDebugEnabled()) {
            String s = StringUtils.join(states, ",");
            log.debug("Получения накладной c [uuid={}] в статусах: {}", uuid, s);
        }
        String sql = "SELECT ID, ATTEMPT, STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID, DOC_TYPE FROM CLIENT_DOCUMENT_ENVELOPE WHERE UUID=?";
        if (states.length > 0) {
            // Builds one placeholder per state; for example, states 1 and 3 give " AND STATE IN
            // (?,?)", bound at positions 2 and 3.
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
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);) {
            ps.setString(1, uuid);
            for (int i = 0; i < states.length; i++) {
                ps.setInt(i + 2, states[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is mapped; if several rows share the UUID, the query has no
                // ORDER BY, so which one is returned is up to the database.
                if (rs.next()) {
                    return getEnvelope(rs);
                }
                return null;
            }
        } catch (SQLException | IOException e) {
            log.error("Ошибка получения тикета", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads a full envelope by primary key, returning null when no row has that ID.
     */
    public ClientDocumentEnvelope get(Long id) {
        String sql = "SELECT ID, ATTEMPT, STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID, DOC_TYPE FROM CLIENT_DOCUMENT_ENVELOPE WHERE ID=?";
        log.trace(sql);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return getEnvelope(rs);
                }
                return null;
            }
        } catch (SQLException | IOException e) {
            log.error("Ошибка получения тикета", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps the current row of a result set into an envelope. Expects the column order ID, ATTEMPT,
     * STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID, DOC_TYPE used by the SELECTs in
     * this class, and does not advance the cursor. The caller must already have positioned it with
     * next().
     */
    public ClientDocumentEnvelope getEnvelope(ResultSet rs) throws SQLException, IOException {
        ClientDocumentEnvelope envelope = new ClientDocumentEnvelope();
        Long id = rs.getLong(1);
        int attempt = rs.getInt(2);
        int state = rs.getInt(3);
        byte[] response = blob(rs, 4);
        envelope.setResponse(response);
        byte [] content = blob(rs, 5);
        envelope.setContent(content);
        Timestamp createTimestamp = rs.getTimestamp(6);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(createTimestamp.getTime());
        Date createDate = cal.getTime();
        // The Blob is freed in the finally block whether or not copying its stream succeeds; a
        // NULL digest is left unset.
        Blob digest = rs.getBlob(7);
        if (digest != null) {
            try {
                try (InputStream binaryStream = digest.getBinaryStream()) {
                    byte[] digestValue = IOUtils.toByteArray(binaryStream);
                    envelope.setDigest(digestValue);
                }
            } finally {
                digest.free();
            }
        }
        String uuid = rs.getString(8);
        String docType = rs.getString(9);
        envelope.setId(id);
        envelope.setAttempt(attempt);
        envelope.setState(state);
        envelope.setResponse(response);
        envelope.setCreateDate(createDate);
        envelope.setUUID(uuid);
        envelope.setType(docType);
        return envelope;
    }

    /**
     * Deletes rows created at or before now minus daysBefore days and returns the number removed.
     * For example, 30 moves the cutoff back 30 calendar days at the current time of day, and any
     * row stamped exactly at that instant is deleted too, since the comparison is <=. With 0, the
     * cutoff is now.
     */
    public int deleteObsolete(int daysBefore) {
        String sql = "DELETE FROM CLIENT_DOCUMENT_ENVELOPE WHERE CREATE_TIMESTAMP <= ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            Calendar cal = Calendar.getInstance();
            // Calendar.add with a negated count moves the date backwards; a negative daysBefore
            // would move the cutoff into the future.
            cal.add(Calendar.DATE, -1 * daysBefore);
            Date time = cal.getTime();
            log.info("Удаление старых исходящих документов с датой ранее: {}", time);
            Timestamp ts = new Timestamp(time.getTime());
            ps.setTimestamp(1, ts);
            return ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Ошибка удаления старых исходящих документов", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes every row in the given state and returns how many were deleted.
     */
    public int deleteInState(int state) {
        String sql = "DELETE FROM CLIENT_DOCUMENT_ENVELOPE WHERE STATE= ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            log.info("Удаление исходящих документов в статусе: {}", state);
            ps.setInt(1, state);
            return ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Ошибка исходящих документов в статусе:" + state, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the row only if its ID, STATE and UUID all still equal the envelope's values. A row
     * whose state changed after the envelope was read is kept, and 0 is returned.
     */
    public int delete(ClientDocumentEnvelope env) {
        String sql = "DELETE FROM CLIENT_DOCUMENT_ENVELOPE WHERE ID=? AND STATE=? AND UUID=?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            log.info("Удаление исходящего документа с id:{}/uuid:{} и в статусе: {} ", env.getId(), env.getUUID(), env.getState());
            ps.setLong(1, env.getId());
            ps.setInt(2, env.getState());
            ps.setString(3, env.getUUID());
            return ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Ошибка удаления исходящего документа: {}" + env.getUUID(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts rows per DOC_TYPE among the given states and returns them as type-to-count strings.
     * The LinkedHashMap keeps the ORDER BY DOC_TYPE order of the query. Rows with a NULL type form
     * one group, stored under a null key.
     */
    public Map<String,String > getDocTypesAndCounts(Integer... state){
        String where = createWhereStateInClause(state);
        String sql = "SELECT DOC_TYPE, COUNT(*) AS COUNTS" +
                    " FROM CLIENT_DOCUMENT_ENVELOPE" + where +
                    " GROUP BY DOC_TYPE" +
                    " ORDER BY DOC_TYPE";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)){
            // States are bound from position 1, matching the placeholders in the WHERE text built
            // above, which sits before GROUP BY.
            for (int i = 0; i < state.length; i++) {
                ps.setInt(i + 1, state[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                Map<String,String> typesAndCounts = new LinkedHashMap<>();
                while (rs.next()) {
                    String type = rs.getString("DOC_TYPE");
                    String count = rs.getString("COUNTS");
                    typesAndCounts.put(type,count);
                }
                return typesAndCounts;
            }
        }catch (SQLException e) {
            log.error("Ошибка получения из БД списка типов и количества клиентсиких документов ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the IDs of rows in the given states, in the order the database returns them, since
     * the query has no ORDER BY.
     */
    public List<Long> getDocumentId(Integer... states){
        // Unlike the other state-filtered methods, this join runs even when debug logging is off.
        String s = StringUtils.join(states, ",");
        log.debug("Получение ID документов в статусах: {}", s);
        String sql = "SELECT ID FROM CLIENT_DOCUMENT_ENVELOPE";
        sql +=  createWhereStateInClause(states);
        log.trace(sql);
        try(Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(sql)){
            for (int i = 0; i < states.length; i++) {
                ps.setInt(i + 1, states[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                List<Long> ids = new ArrayList<>();
                while (rs.next()) {
                    Long id = rs.getLong(1);
                    ids.add(id);
                }
                return ids;
            }
        }catch (SQLException e) {
            log.error("Ошибка получения ID тикетов", e);
            throw new RuntimeException(e);
        }
    }
}
