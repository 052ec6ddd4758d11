/*
 * Stores and reads ticket envelopes in the TICKET_ENVELOPE table over JDBC. Each method opens its
 * own connection through the inherited getConnection and closes it with try-with-resources, so no
 * connection or transaction spans two calls. Envelopes are inserted with their content, uuid and
 * optional digest, then have their state and response updated, are looked up or counted by id,
 * uuid or state, and are deleted by age or uuid. Full rows are read by mapEnvelope, which depends
 * on the column order of the shared SELECT list. Every SQLException, and every IOException from
 * blob reading, is logged and rethrown as an unchecked RuntimeException.
 */
package es.zensavia.transport;

import es.zensavia.transport.receipt.TicketEnvelope;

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
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO для работы с конвертами тикетов
 */
public class TicketEnvelopeDao extends TransportUtils{
    private static final Logger log = LoggerFactory.getLogger(TicketEnvelopeDao.class);

    /**
     * Inserts one row and asks the driver for the generated key. The returned envelope carries
     * only the id, uuid, digest and content. State, attempt and create date are not read back, so
     * they stay at TicketEnvelope's defaults until the row is loaded again through findById.
     */
    public final TicketEnvelope save(byte[] content,
                                     String uuid, byte[] digest) {
        String sql = "INSERT INTO TICKET_ENVELOPE (CONTENT, UUID, DIGEST) VALUES (?, ?, ?)";
        try (
                Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        ) {
            statement.setBlob(1, new ByteArrayInputStream(content));
            statement.setString(2, uuid);
            // The digest is optional. A null digest is stored as SQL NULL, and mapEnvelope later
            // leaves the digest unset for such a row.
            if (digest == null){
                statement.setNull(3, Types.BLOB);
            }else{
                statement.setBlob(3, new ByteArrayInputStream(digest));
            }
            statement.executeUpdate();
            // If the driver returns no generated key, the insert has already run but the caller
            // gets a RuntimeException instead of an envelope.
            try (ResultSet resultSet = statement.getGeneratedKeys();) {
                if (resultSet.next()) {
                    Long id = resultSet.getLong(1);
                    TicketEnvelope ticket = new TicketEnvelope();
                    ticket.setId(id);
                    ticket.setUuid(uuid);
                    ticket.setDigest(digest);
                    ticket.setContent(content);
                    return ticket;
                }
                throw new RuntimeException("Unknown id");
            }
        } catch (SQLException e) {
            log.error("Ошибка сохранения нового документа", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Возвращает минимальную дату создания тикета в указанных статусах
     * @param states статус
     * @return Дата создания
     */
    public final Date findMinCreateDate(Integer... states){
        if (log.isDebugEnabled()) {
            String s = StringUtils.join(states, ",");
            log.debug("Получения даты самого старого неотправленного тикета в статусах: {}", s);
        }
        // MIN over no matching rows still yields one row holding NULL, which the wasNull check
        // turns into a null return.
        String sql = "SELECT MIN(CREATE_TIMESTAMP) FROM TICKET_ENVELOPE";
        // Each state is bound in argument order starting at parameter 1, so the appended clause
        // must hold exactly one placeholder per state.
        sql += stateInClause(states);
        log.trace(sql);

        try (
                Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql);
        ) {
            for (int i = 0; i < states.length; i++) {
                statement.setInt(i + 1, states[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    Timestamp date = resultSet.getTimestamp(1);
                    if (!resultSet.wasNull() && date != null){
                        // The Calendar round-trip yields a plain Date with the same millisecond
                        // value as the database timestamp.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(date.getTime());
                        return calendar.getTime();
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения даты тикета", e);
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Sets the state and response and increments ATTEMPT in the same statement, so the count is
     * only ever raised by the database. It returns true only when exactly one row has the
     * envelope's id, and false when the id matches nothing.
     */
    public final boolean updateState(TicketEnvelope envelope, int state, byte[] response) {
        log.debug("Отмечаем тикет с идентификатором {} об отправке: статус={}", envelope.getUuid(), state);
        String sql = "UPDATE TICKET_ENVELOPE SET STATE=?, RESPONSE=?, ATTEMPT=ATTEMPT+1 WHERE ID=?";
        try (
                Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql);
        ) {
            statement.setInt(1, state);
            statement.setBlob(2, new ByteArrayInputStream(response));
            statement.setLong(3, envelope.getId());
            int count = statement.executeUpdate();
            return count == 1;
        } catch (SQLException e) {
            log.error("Ошибка изменения статуса :" + envelope.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Получение тикета по uuid в зависимости от статуса
     * @param states статус
     */
    public final TicketEnvelope findByUuidAndStates(String uuid, Integer... states) {
        if (log.isDebugEnabled()) {
            String s = StringUtils.join(states, ",");
            log.debug("Получения тикета c [uuid={}] в статусах: {}", uuid, s);
        }
        String sql = "SELECT ID, ATTEMPT, STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID FROM TICKET_ENVELOPE" +
                " WHERE UUID=?";
        // For states {1, 3} the builder produces "... WHERE UUID=? AND STATE IN (?,?)", with the
        // uuid at parameter 1 and the states at 2 and 3.
        StringBuilder sb = new StringBuilder(sql)
                .append(" AND STATE IN (");
        for (int i = 0; i < states.length; i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        sb.append(")");
        sql = sb.toString();
        log.trace(sql);

        try (
                Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql);
        ) {
            statement.setString(1, uuid);
            for (int i = 0; i < states.length; i++) {
                // The states follow the uuid, so they are bound from parameter 2.
                statement.setInt(i + 2, states[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first matching row is mapped. With several rows sharing the uuid and a
                // listed state, which one is returned depends on the database's row order, since
                // there is no ORDER BY.
                if (resultSet.next()) {
                    return mapEnvelope(resultSet);
                }
            }
        } catch (SQLException | IOException e) {
            log.error("Ошибка получения тикета", e);
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Получения конкретного тикета по id
     */
    public final TicketEnvelope findById(long id) {
        log.debug("Получения тикета c [id={}]", id);
        String sql = "SELECT ID, ATTEMPT, STATE, RESPONSE, CONTENT, CREATE_TIMESTAMP, DIGEST, UUID FROM TICKET_ENVELOPE" +
                " WHERE ID=?";
        log.trace(sql);

        try (
                Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql);
        ) {
            statement.setLong(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Returns null rather than throwing when no row has this id.
                if (resultSet.next()) {
                    return mapEnvelope(resultSet);
                }
            }
        } catch (SQLException | IOException e) {
            log.error("Ошибка получения тикета", e);
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Удаление тикетов по дате создания тикета  <= находящейся в параметре
     * @param daysBefore Колличество дней назад
     */
    public final int deleteOlderThan(int daysBefore) {
        String sql = "DELETE FROM TICKET_ENVELOPE WHERE CREATE_TIMESTAMP <= ?";
        try (
                Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql);
        ) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1 * daysBefore);
            Date calendarTime = calendar.getTime();
            log.info("Удаление старых тикетов с датой ранее: {}", calendarTime);
            Timestamp timestamp = new Timestamp(calendarTime.getTime());
            statement.setTimestamp(1, timestamp);
            return statement.executeUpdate();
        } catch (SQLException e) {
            log.error("Ошибка удаления старых тикетов", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Удаление тикета по uuid
     */
    public final boolean deleteByUuid(String uuid){
        String sql = "DELETE FROM TICKET_ENVELOPE WHERE UUID = ?";
        try (
                Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql);
        ) {
            log.info("Удаление тикета c uuid: {}", uuid);
            statement.setString(1, uuid);
            int count = statement.executeUpdate();
            return count == 1;
        } catch (SQLException e) {
            log.error("Ошибка удаления тикета c uuid: " + uuid, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Binds the states from parameter 1 exactly as findMinCreateDate does. COUNT(*) always returns
     * one row, so the trailing 0 is only a fallback for a missing row.
     */
    public final int countByStates(Integer... states) {
        if (log.isDebugEnabled()) {
            String s = StringUtils.join(states, ",");
            log.debug("Получения даты самого старого неотправленного тикета в статусах: {}", s);
        }
        String sql = "SELECT COUNT(*) FROM TICKET_ENVELOPE";
        sql += stateInClause(states);
        log.trace(sql);

        try (
                Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql);
        ) {
            for (int i = 0; i < states.length; i++) {
                statement.setInt(i + 1, states[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения количества тикетов", e);
            throw new RuntimeException(e);
        }
        return 0;
    }

    /**
     * Получение количества загруженных тикетов с момента установки
     */
    public final int getInsertedCount() {
        log.debug("Получения количество тикетов с момента установки: {}");
        String sql = "SELECT INS FROM COUNTER WHERE TABLE_NAME='TICKET_ENVELOPE'";
        log.trace(sql);

        try (
                Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql);
        ) {
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка получения количества тикетов", e);
            throw new RuntimeException(e);
        }
        return 0;
    }

    /**
     * Maps the current row using the column positions of the SELECT in findById and
     * findByUuidAndStates: 1 ID, 2 ATTEMPT, 3 STATE, 4 RESPONSE, 5 CONTENT, 6 CREATE_TIMESTAMP, 7
     * DIGEST, 8 UUID. Reordering that SELECT would silently put values into the wrong fields.
     */
    private static TicketEnvelope mapEnvelope(ResultSet resultSet) throws SQLException, IOException {
        TicketEnvelope ticket = new TicketEnvelope();
        Long id = resultSet.getLong(1);
        int attempt = resultSet.getInt(2);
        int state = resultSet.getInt(3);
        byte[] response = readBlob(resultSet, 4);
        ticket.setResponse(response);
        byte[] content = readBlob(resultSet, 5);
        ticket.setContent(content);
        Timestamp timestamp = resultSet.getTimestamp(6);
        Calendar calendar = Calendar.getInstance();
        // getTimestamp(6) is dereferenced directly, so mapping relies on CREATE_TIMESTAMP holding
        // a value.
        calendar.setTimeInMillis(timestamp.getTime());
        Date date = calendar.getTime();

        // The digest blob is read inline rather than through readBlob. A NULL digest gives a null
        // Blob and leaves the envelope's digest unset.
        Blob blob = resultSet.getBlob(7); //Digest
        if (blob != null) {
            try (InputStream is = blob.getBinaryStream();) {
                byte[] data = IOUtils.toByteArray(is);
                ticket.setDigest(data);
            } finally {
                // free runs in finally, so the blob's resources are released even when reading the
                // stream throws.
                blob.free();
            }
        }

        String uuid = resultSet.getString(8);
        ticket.setId(id);
        ticket.setAttempt(attempt);
        ticket.setState(state);
        ticket.setResponse(response);
        ticket.setCreateDate(date);
        ticket.setUuid(uuid);
        return ticket;
    }

    /**
     * Получение ID тикетов в зависимости от статуса
     * @param states статус
     */
    public final List<Long> findIdsByStates(Integer... states) {
        // Unlike the other finders, the joined state string is built even when debug logging is
        // off.
        String s = StringUtils.join(states, ",");
        log.debug("Получение ID тикетов в статусах: {}", s);

        String sql = "SELECT ID FROM TICKET_ENVELOPE";
        sql += stateInClause(states);
        log.trace(sql);

        try (
                Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql);
        ){
            for (int i = 0; i < states.length; i++) {
                statement.setInt(i + 1, states[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()){
                List<Long> ids = new ArrayList<>();
                while (resultSet.next()){
                    Long id = resultSet.getLong(1);
                    ids.add(id);
                }
                return ids;
            }

        } catch (SQLException e) {
            log.error("Ошибка получения ID тикетов", e);
            throw new RuntimeException(e);
        }

    }

}
