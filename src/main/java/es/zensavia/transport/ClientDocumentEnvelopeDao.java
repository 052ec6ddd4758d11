/*
 * Reads and writes rows of the CLIENT_DOCUMENT_ENVELOPE table over JDBC, taking a connection from
 * the inherited getConnection on every call and closing it, with its statement and result set,
 * through try-with-resources. State-filtered queries append the clause built by the inherited
 * stateInClause and bind each state as an int parameter in array order, so that clause's
 * placeholders must line up with the varargs array. Full rows become ClientDocumentEnvelope
 * objects whose BLOB columns are read into byte arrays, while the summary, id and count queries
 * leave the BLOBs out. Every SQLException or IOException is logged and rethrown wrapped in a
 * RuntimeException, so callers see only unchecked failures.
 */
package es.zensavia.transport;

import es.zensavia.transport.receipt.ClientDocumentEnvelope;
import es.zensavia.transport.receipt.ClientDocumentEnvelopeSummary;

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

/**
 * Declares no state besides the static logger; connections and the stateInClause and readBlob
 * helpers come from TransportUtils.
 */
public class ClientDocumentEnvelopeDao extends TransportUtils {

    private static final Logger log = LoggerFactory.getLogger(ClientDocumentEnvelopeDao.class);

    public final List<ClientDocumentEnvelope> findEnvelopes(Integer... states)
    {
        // The join runs only when debug logging is on, so the state list is not built into a
        // string otherwise.
        if (log.isDebugEnabled()) {
            String s = StringUtils.join(states, ",");
            log.debug("Получения списка накладных для отправки в статусах: {}", s);
        }
        String sql =
                "SELECT ID, ATTEMPT, STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID, DOC_TYPE FROM CLIENT_DOCUMENT_ENVELOPE";
        // The appended clause is expected to hold one placeholder per state, because the loop
        // below binds exactly states.length int parameters.
        sql += stateInClause(states);
        log.trace(sql);
        try (Connection conn = this.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // Устанавливаем параметры в PreparedStatement
                for (int i = 0; i < states.length; i++) {
                    // JDBC parameters are 1-based, so states[0] goes to parameter 1; each Integer
                    // is unboxed, so a null element throws NullPointerException.
                    ps.setInt(i + 1, states[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    List<ClientDocumentEnvelope> list = new ArrayList<>();
                    while (rs.next()) {
                        ClientDocumentEnvelope envelope = new ClientDocumentEnvelope();
                        // getLong and getInt return 0 when the column is SQL NULL, so a missing
                        // ATTEMPT reads as 0.
                        Long id = rs.getLong(1);
                        int attempt = rs.getInt(2);
                        int state = rs.getInt(3);
                        // RESPONSE and CONTENT are columns 4 and 5 of the SELECT above; changing
                        // the column list means changing these positions too.
                        byte[] response = readBlob(rs, 4);
                        envelope.setResponse(response);
                        byte[] content = readBlob(rs, 5);
                        envelope.setContent(content);

                        Timestamp createTimestamp = rs.getTimestamp(6);
                        Calendar cal = Calendar.getInstance();
                        // CREATE_TIMESTAMP must be non-null here, since getTime is called on it
                        // directly; the Calendar round trip keeps the same millisecond value.
                        cal.setTimeInMillis(createTimestamp.getTime());
                        Date createDate = cal.getTime();
                        byte[] digest = null;
                        // When DIGEST is SQL NULL the envelope's digest is left unset; free in the
                        // finally block releases the driver's BLOB even when reading the stream
                        // fails.
                        Blob blob = rs.getBlob(7);
                        if (blob != null) {
                            try (InputStream is = blob.getBinaryStream()) {
                                digest = IOUtils.toByteArray(is);
                                envelope.setDigest(digest);
                            } finally {
                                blob.free();
                            }
                        }
                        String uuid = rs.getString(8);
                        String type = rs.getString(9);
                        envelope.setId(id);
                        envelope.setAttempt(attempt);
                        envelope.setState(state);
                        envelope.setResponse(response);
                        envelope.setCreateDate(createDate);
                        envelope.setUuid(uuid);
                        envelope.setType(type);
                        list.add(envelope);
                    }
                    // An empty list, not null, is returned when no row matches.
                    return list;
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения списка отправок тикета", e);
            // The checked exception is wrapped so the method signature stays free of throws
            // clauses; the cause is kept for the caller.
            throw new RuntimeException(e);
        } catch (IOException e) {
            log.error("Ошибка получения тикета", e);
            throw new RuntimeException(e);
        }
    }

    public final List<ClientDocumentEnvelopeSummary> findSummaries(Integer... states) {
        if (log.isDebugEnabled()) {
            String s = StringUtils.join(states, ",");
            log.debug("Получения списка накладных для отправки в статусах: {}", s);
        }
        // Без CONTENT, RESPONSE, DIGEST
        String sql =
                "SELECT ID, STATE, UUID, DOC_TYPE FROM CLIENT_DOCUMENT_ENVELOPE";
        // Same state filter and binding rule as findEnvelopes; the SELECT has only four columns,
        // so the getters below use positions 1 to 4.
        sql += stateInClause(states);
        log.trace(sql);
        try (Connection conn = this.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < states.length; i++) {
                    ps.setInt(i + 1, states[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    List<ClientDocumentEnvelopeSummary> list = new ArrayList<>();
                    while (rs.next()) {
                        ClientDocumentEnvelopeSummary envelope = new ClientDocumentEnvelopeSummary();
                        Long id = rs.getLong(1);
                        int state = rs.getInt(2);
                        String uuid = rs.getString(3);
                        String type = rs.getString(4);
                        envelope.setId(id);
                        envelope.setState(state);
                        envelope.setUuid(uuid);
                        envelope.setType(type);
                        list.add(envelope);
                    }
                    return list;
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения списка документов", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Content must be non-null because it is wrapped in a ByteArrayInputStream; digest may be null
     * and is then stored as SQL NULL.
     */
    public final ClientDocumentEnvelope insert(byte[] content,
                                               String guid, String type, byte[] digest) {
        String sql = "INSERT INTO CLIENT_DOCUMENT_ENVELOPE (CONTENT, UUID, DIGEST, DOC_TYPE) VALUES (?, ?, ?, ?)";
        try (Connection conn = this.getConnection()) {
            // RETURN_GENERATED_KEYS lets the database-assigned ID be read back after the insert.
            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                ps.setBlob(1, new ByteArrayInputStream(content));
                ps.setString(2, guid);
                if (digest == null) {
                    // The explicit BLOB type is passed so drivers that need a type for NULL accept
                    // the parameter.
                    ps.setNull(3, Types.BLOB);
                } else {
                    ps.setBlob(3, new ByteArrayInputStream(digest));
                }
                ps.setString(4, type);
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        Long id = rs.getLong(1);
                        // The returned envelope holds only the values passed in plus the new ID;
                        // STATE, ATTEMPT and CREATE_TIMESTAMP are not set on it.
                        ClientDocumentEnvelope env = new ClientDocumentEnvelope();
                        env.setId(id);
                        env.setUuid(guid);
                        env.setDigest(digest);
                        env.setContent(content);
                        env.setType(type);
                        return env;
                    } else {
                        // Reached when the driver returns no generated key even though the insert
                        // ran.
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
     * Response must be non-null since it is wrapped in a ByteArrayInputStream; the counter is
     * raised inside the SQL, so an ATTEMPT of 2 becomes 3 without first reading the row.
     */
    public final boolean updateStateAndResponse(ClientDocumentEnvelope envelope, int state, byte[] response) {
        log.debug("Отмечаем об отправке: статус={}, {}", state, envelope.getId());
        String sql = "UPDATE CLIENT_DOCUMENT_ENVELOPE SET STATE=?, RESPONSE=?, ATTEMPT=ATTEMPT+1 WHERE ID=?";
        try (Connection conn = this.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, state);
                ps.setBlob(2, new ByteArrayInputStream(response));
                ps.setLong(3, envelope.getId());

                int count = ps.executeUpdate();
                // False when no row has this ID, for example after the row was deleted; true only
                // when exactly one row changed.
                return count == 1;
            }
        } catch (SQLException e) {
            log.error("Ошибка изменения статуса :" + envelope.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Меняем статус без сохранения ответа
     */
    public final boolean updateState(ClientDocumentEnvelope envelope, int state) {
        log.debug("Меняем статус документа: статус={} {}", state, envelope.getId());
        // RESPONSE is left as stored, while ATTEMPT still grows by one as in
        // updateStateAndResponse.
        String sql = "UPDATE CLIENT_DOCUMENT_ENVELOPE SET STATE=?, ATTEMPT=ATTEMPT+1 WHERE ID=?";
        try (Connection conn = this.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, state);
                ps.setLong(2, envelope.getId());

                int count = ps.executeUpdate();
                return count == 1;
            }
        } catch (SQLException e) {
            log.error("Ошибка изменения статуса :" + envelope.getId(), e);
            throw new RuntimeException(e);
        }
    }


    public final ClientDocumentEnvelope findByUuid(String uuid, Integer... states)
    {
        if (log.isDebugEnabled()) {
            String s = StringUtils.join(states, ",");
            log.debug("Получения накладной c [uuid={}] в статусах: {}", uuid, s);
        }
        String sql =
                "SELECT ID, ATTEMPT, STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID, DOC_TYPE FROM CLIENT_DOCUMENT_ENVELOPE" +
                        " WHERE UUID=?";
        // The states follow the uuid: " AND STATE IN (?,...)", bound from parameter 2.
        sql += stateInClause(states).replace(" WHERE ", " AND ");
        log.trace(sql);
        try (Connection conn = this.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // Устанавливаем параметры в PreparedStatement
                ps.setString(1, uuid);
                for (int i = 0; i < states.length; i++) {
                    // The uuid holds parameter 1, so states shift by two: for states {1, 3} the
                    // uuid binds to 1, state 1 to 2 and state 3 to 3.
                    ps.setInt(i + 2, states[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    // Only the first matching row is mapped; with no ORDER BY, which row comes
                    // first when several share the uuid is up to the database.
                    if (rs.next()) {
                        return mapRow(rs);
                    }
                }
            }
        } catch (SQLException | IOException e) {
            log.error("Ошибка получения тикета", e);
            throw new RuntimeException(e);
        }
        // Null means no row matched the uuid and states.
        return null;
    }

    /**
     * Находит документ по его идентификатору
     *
     * @param id уникальный ID записи в БД
     * @return документ или null, если не найден
     */
    public final ClientDocumentEnvelope findById(Long id) {
        String sql = "SELECT ID, ATTEMPT, STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID, DOC_TYPE FROM CLIENT_DOCUMENT_ENVELOPE" +
                " WHERE ID=?";
        log.trace(sql);
        try (Connection conn = this.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // Устанавливаем параметры в PreparedStatement
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return mapRow(rs);
                    }
                }
            }
        } catch (SQLException | IOException e) {
            log.error("Ошибка получения тикета", e);
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Считывание из результата запроса полей в объект
     */
    private static ClientDocumentEnvelope mapRow(ResultSet rs) throws SQLException, IOException {
        ClientDocumentEnvelope envelope = new ClientDocumentEnvelope();
        Long id = rs.getLong(1);
        int attempt = rs.getInt(2);
        int state = rs.getInt(3);
        byte[] response = readBlob(rs, 4);
        envelope.setResponse(response);
        byte[] content = readBlob(rs, 5);
        envelope.setContent(content);
        Timestamp createTimestamp = rs.getTimestamp(6);
        Calendar cal = Calendar.getInstance();
        // As in findEnvelopes, a null CREATE_TIMESTAMP would throw here, so rows read through this
        // method are expected to have one.
        cal.setTimeInMillis(createTimestamp.getTime());

        Date createDate = cal.getTime();
        Blob blob = rs.getBlob(7);
        // The digest is set only when the BLOB is present; the finally block frees it whether or
        // not the read succeeds.
        if (blob != null) {
            try (InputStream is = blob.getBinaryStream()) {
                envelope.setDigest(IOUtils.toByteArray(is));
            } finally {
                blob.free();
            }
        }
        String uuid = rs.getString(8);
        String type = rs.getString(9);
        envelope.setId(id);
        envelope.setAttempt(attempt);
        envelope.setState(state);
        envelope.setResponse(response);
        envelope.setCreateDate(createDate);
        envelope.setUuid(uuid);
        envelope.setType(type);
        return envelope;
    }

    /**
     * Удаляет старые исходящие, созданные не позднее, чем указанное количество дней назад от текущего момента.
     *
     * @param days старым считается количество дней от текущего момента
     * @return количество удаленных записей.
     */
    public final int deleteOlderThan(int days) {
        String sql = "DELETE FROM CLIENT_DOCUMENT_ENVELOPE WHERE CREATE_TIMESTAMP <= ?";
        try (Connection conn = this.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                Calendar cal = Calendar.getInstance();
                // The cutoff is now minus the given days: with days = 30 every row created 30 days
                // ago or earlier is removed; days = 0 deletes every row created up to now.
                cal.add(Calendar.DATE, -1 * days);
                Date time = cal.getTime();
                log.info("Удаление старых исходящих документов с датой ранее: {}", time);
                // The cutoff Date is converted to a Timestamp with the same milliseconds, because
                // setTimestamp needs a java.sql.Timestamp.
                Timestamp ts = new Timestamp(time.getTime());
                ps.setTimestamp(1, ts);
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            log.error("Ошибка удаления старых исходящих документов", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Удаление исходящего документа.
     *
     * @param env исходящий документ.
     * @return количество удаленных записей.
     */
    public final int delete(ClientDocumentEnvelope env) {
        // Matching on STATE and UUID as well as ID makes the delete a no-op, returning 0, when the
        // stored row changed state since the envelope was read.
        String sql = "DELETE FROM CLIENT_DOCUMENT_ENVELOPE WHERE ID=? AND STATE=? AND UUID=?";
        try (Connection conn = this.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                log.info("Удаление исходящего документа с id:{}/uuid:{} и в статусе: {} ",
                        env.getId(), env.getUuid(), env.getState());
                // The state and ID are taken from the envelope object as it is now, not re-read
                // from the database.
                ps.setLong(1, env.getId());
                ps.setInt(2, env.getState());
                ps.setString(3, env.getUuid());
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            log.error("Ошибка удаления исходящего документа: {}" + env.getUuid(), e);
            throw new RuntimeException(e);
        }
    }

    public final Map<String, String> countByDocType(Integer... state) {
        // The state clause goes between the table name and GROUP BY, and its placeholders are
        // bound from parameter 1 as in the other state queries.
        String s = stateInClause(state);
        String sql = "SELECT DOC_TYPE, COUNT(*) AS COUNTS FROM CLIENT_DOCUMENT_ENVELOPE"+
                s +
                " GROUP BY DOC_TYPE ORDER BY DOC_TYPE"
                ;
        try (Connection conn = this.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < state.length; i++) {
                    ps.setInt(i + 1, state[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    // A LinkedHashMap keeps the ORDER BY DOC_TYPE order of the result for callers
                    // that iterate it.
                    Map<String, String> typesAndCounts = new LinkedHashMap<>();
                    while (rs.next()) {
                        String type = rs.getString("DOC_TYPE");
                        // The count is read as a string, so callers get the number as text; a NULL
                        // DOC_TYPE group becomes a null key.
                        String count = rs.getString("COUNTS");
                        typesAndCounts.put(type, count);
                    }
                    return typesAndCounts;
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения из БД списка типов и количества клиентсиких документов ", e);
            throw new RuntimeException(e);
        }
    }

    /** Список ID тикетов в нужными статусами */
    public final List<Long> findIds(Integer... status) {
        // Unlike the other finders, the join runs even when debug logging is off.
        String s = StringUtils.join(status, ",");
        log.debug("Получение ID документов в статусах: {}", s);
        String sql = "SELECT ID FROM CLIENT_DOCUMENT_ENVELOPE";
        sql += stateInClause(status);
        log.trace(sql);
        try (Connection conn = this.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // Устанавливаем параметры в PreparedStatement
                for (int i = 0; i < status.length; i++) {
                    ps.setInt(i + 1, status[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    List<Long> list = new ArrayList<>();
                    while (rs.next()) {
                        // Only IDs are read, so callers can load each envelope on its own with
                        // findById.
                        Long id = rs.getLong(1);
                        list.add(id);
                    }
                    return list;
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения ID тикетов", e);
            throw new RuntimeException(e);
        }
    }

}
