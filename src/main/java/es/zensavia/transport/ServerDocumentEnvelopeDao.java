/*
 * Stores and reads server document envelopes in the SERVER_DOCUMENT_ENVELOPE table through plain
 * JDBC, using the connection and row helpers inherited from TransportUtils. Each public method
 * opens its own connection and statement in try-with-resources, so no connection or transaction is
 * shared between calls. Full reads map rows to ServerEnvelope including the CONTENT blob, while
 * the summary variants select only ID, STATE, DOC_TYPE and REPLY_ID into IncomingDocSummary. A
 * caught SQLException, or IOException on reads, is logged and rethrown wrapped in
 * RuntimeException, so callers never see checked exceptions.
 */
package es.zensavia.transport;

import es.zensavia.transport.receipt.IncomingDocSummary;
import es.zensavia.transport.receipt.ServerEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO для серверных документов
 *
 */
public class ServerDocumentEnvelopeDao extends TransportUtils {
    private final static Logger log = LoggerFactory.getLogger(ServerDocumentEnvelopeDao.class);

    /**
     * Сохранение нового документа
     *
     * @param data    данные документа
     * @param replyId ссылочный номер документа
     * @param docType тип документа
     * @param fileId  идентификатор сохраняемого файла
     * @return ID сохранённой записи
     */
    public final int insertEnvelope(final String replyId, final String fileId, final String docType, final InputStream data) {
        // Inserts one row and returns the key the database generates for it; STATE and
        // CREATE_TIMESTAMP are not set here, so they take whatever the table assigns.
        final String SQL = "INSERT INTO SERVER_DOCUMENT_ENVELOPE (CONTENT, REPLY_ID, DOC_TYPE, FILE_ID) VALUES (?, ?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement pStmt = connection.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS)) {

            // The stream is handed to the driver as the blob value and is not closed by this
            // method, so the caller keeps ownership of it.
            pStmt.setBlob(1, data);
            pStmt.setString(2, replyId);
            pStmt.setString(3, docType);
            pStmt.setString(4, fileId);
            pStmt.executeUpdate();
            // RETURN_GENERATED_KEYS on prepareStatement is what makes getGeneratedKeys yield the
            // new ID; without it this result set may be empty.
            try (ResultSet rs = pStmt.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getInt(1); // Получаем ID вставленной записи
                } else {
                    // This RuntimeException is not an SQLException, so it passes the catch below
                    // unlogged and reaches the caller directly.
                    throw new RuntimeException("Unknown id");
                }
            }
        } catch (SQLException e) {
            log.error("Ошибка сохранения нового входящего документа", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Возвращает список документов указанного типа и в указанных статусах
     *
     * @param docType тип документа или пустое значение => искать без учёта типа
     * @param status  доступные статусы
     * @return список документов
     */
    public final List<ServerEnvelope> findByDocTypeAndStates(final String docType, final Integer... status) {
        // The guard skips building the joined status string when debug logging is off.
        if (log.isDebugEnabled()) {
            String names = StringUtils.join(status, ",");
            log.debug("Получения списка документов в статусах: {}", names);
        }
        // The state filter from stateInClause is appended first, and the optional type filter
        // after it, so the placeholder order is statuses then type.
        String sql = "SELECT ID, STATE, CONTENT, CREATE_TIMESTAMP, DOC_TYPE, REPLY_ID, FILE_ID FROM SERVER_DOCUMENT_ENVELOPE";
        sql += stateInClause(status);
        // A null, empty or whitespace-only docType means no type filter; the same isNotBlank test
        // must be used when binding, or placeholder counts will disagree.
        if (StringUtils.isNotBlank(docType)) {
            // The connector depends on whether the state clause already opened a WHERE: with a
            // WHERE the type filter is joined by AND, otherwise it starts its own WHERE.
            if (sql.contains("WHERE")) {
                sql += " AND";
            } else {
                sql += " WHERE";
            }
            sql += " DOC_TYPE=?";
        }
        log.trace(sql);
        try (Connection connection = getConnection();
             PreparedStatement pStmt = connection.prepareStatement(sql)) {
            // Parameters are numbered from 1: for status {3, 5} and docType "INV", 3 goes to
            // position 1, 5 to position 2 and "INV" to position 3.
            int pos = 0;
            for (int i = 0; i < status.length; i++) {
                // Each Integer is unboxed here, so a null element in the status array throws
                // NullPointerException, which the catch below does not handle.
                pStmt.setInt(++pos, status[i]);
            }
            if (StringUtils.isNotBlank(docType)) {
                pStmt.setString(++pos, docType);
            }
            try (ResultSet rs = pStmt.executeQuery()) {
                // An empty list, never null, is returned when no row matches.
                List<ServerEnvelope> result = new ArrayList<>();
                while (rs.next()) {
                    ServerEnvelope envelope = readEnvelope(rs);
                    result.add(envelope);
                }
                return result;
            }

        } catch (SQLException | IOException e) {
            log.error("Ошибка получения из БД списка серверных документов ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies the same state and type filters as findByDocTypeAndStates but selects no CONTENT or
     * timestamp, so rows are cheaper to load when only identity, state and type are needed.
     */
    public final List<IncomingDocSummary> findSummariesByDocTypeAndStates(final String docType, final Integer... status) {
        if (log.isDebugEnabled()) {
            String names = StringUtils.join(status, ",");
            log.debug("Получения списка документов в статусах: {}", names);
        }
        String sql = "SELECT ID, STATE, DOC_TYPE, REPLY_ID FROM SERVER_DOCUMENT_ENVELOPE";
        sql += stateInClause(status);
        if (StringUtils.isNotBlank(docType)) {
            if (sql.contains("WHERE")) {
                sql += " AND";
            } else {
                sql += " WHERE";
            }
            sql += " DOC_TYPE=?";
        }
        log.trace(sql);
        try (Connection connection = getConnection();
             PreparedStatement pStmt = connection.prepareStatement(sql)) {
            int pos = 0;
            for (int i = 0; i < status.length; i++) {
                pStmt.setInt(++pos, status[i]);
            }
            // docType is bound under the same isNotBlank rule as the DOC_TYPE=? placeholder.
            if (StringUtils.isNotBlank(docType)) {
                pStmt.setString(++pos, docType);
            }
            try (ResultSet rs = pStmt.executeQuery()) {
                List<IncomingDocSummary> result = new ArrayList<>();
                while (rs.next()) {
                    IncomingDocSummary envelope = readEnvelopeSummary(rs);
                    result.add(envelope);
                }
                return result;
            }

        } catch (SQLException | IOException e) {
            log.error("Ошибка получения из БД списка серверных документов ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Возвращает список документов с указанными ссылочным номером
     *
     * @param replyId ссылочный номер документа
     * @return список документов
     */
    public final List<ServerEnvelope> findByReplyId(final String replyId) {
        // Returns every row with exactly this reply id, with content loaded, in whatever order the
        // database yields since no ORDER BY is given.
        String sql = "SELECT ID, STATE, CONTENT, CREATE_TIMESTAMP, DOC_TYPE, REPLY_ID, FILE_ID " +
                "FROM SERVER_DOCUMENT_ENVELOPE WHERE REPLY_ID=?";
        log.trace(sql);
        try (Connection connection = getConnection();
             PreparedStatement pStmt = connection.prepareStatement(sql)) {
            pStmt.setString(1, replyId);
            try (ResultSet rs = pStmt.executeQuery()) {
                List<ServerEnvelope> result = new ArrayList<>();
                while (rs.next()) {
                    ServerEnvelope envelope = readEnvelope(rs);
                    result.add(envelope);
                }
                return result;
            }

        } catch (SQLException | IOException e) {
            log.error("Ошибка получения из БД списка серверных документов ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same lookup as findByReplyId, but reading only the four summary columns.
     */
    public final List<IncomingDocSummary> findSummariesByReplyId(final String replyId) {
        String sql = "SELECT ID, STATE, DOC_TYPE, REPLY_ID FROM SERVER_DOCUMENT_ENVELOPE WHERE REPLY_ID=?";
        log.trace(sql);
        try (Connection connection = getConnection();
             PreparedStatement pStmt = connection.prepareStatement(sql)) {
            pStmt.setString(1, replyId);
            try (ResultSet rs = pStmt.executeQuery()) {
                List<IncomingDocSummary> result = new ArrayList<>();
                while (rs.next()) {
                    IncomingDocSummary envelope = readEnvelopeSummary(rs);
                    result.add(envelope);
                }
                return result;
            }

        } catch (SQLException | IOException e) {
            log.error("Ошибка получения из БД списка серверных документов ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads columns by name rather than position, so it works with any SELECT that includes these
     * seven columns regardless of their order.
     */
    private static ServerEnvelope readEnvelope(final ResultSet rs) throws SQLException, IOException {
        ServerEnvelope envelope = new ServerEnvelope();
        envelope.setId(rs.getLong("ID"));
        envelope.setState(rs.getInt("STATE"));
        envelope.setContent(readBytes(rs.getBlob("CONTENT")));
        envelope.setInsertDate(toDate(rs.getTimestamp("CREATE_TIMESTAMP")));
        envelope.setType(rs.getString("DOC_TYPE"));
        envelope.setReplyId(rs.getString("REPLY_ID"));
        envelope.setFileId(rs.getString("FILE_ID"));
        return envelope;
    }

    /**
     * Needs only ID, STATE, DOC_TYPE and REPLY_ID in the result set, which matches the summary
     * queries above.
     */
    private static IncomingDocSummary readEnvelopeSummary(final ResultSet rs) throws SQLException, IOException {
        IncomingDocSummary envelope = new IncomingDocSummary();
        envelope.setId(rs.getLong("ID"));
        envelope.setState(rs.getInt("STATE"));
        envelope.setType(rs.getString("DOC_TYPE"));
        envelope.setReplyId(rs.getString("REPLY_ID"));
        return envelope;
    }

    /**
     * Удаляет документ с заданным id из БД
     *
     * @param docId id удаляемого документа
     * @return истина, если документ был найден и удалён
     */
    public final boolean deleteById(final long docId) {
        // Returns true only when exactly one row was removed; an unknown id yields false rather
        // than an exception.
        String sql = "DELETE FROM SERVER_DOCUMENT_ENVELOPE WHERE ID=?";
        try (Connection connection = getConnection();
             PreparedStatement pStmt = connection.prepareStatement(sql)) {
            // The attempt is logged before the statement runs, so a delete that then fails still
            // leaves an info line.
            log.info("Удаление документа: {}", docId);
            pStmt.setLong(1, docId);
            int updated = pStmt.executeUpdate();
            return updated == 1;

        } catch (SQLException e) {
            log.error("Ошибка удаления документа:" + docId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Получение серверного документа по его идентификатору
     *
     * @param id идентификатор документа
     * @return документ или {@code null}, если не найден
     */
    public final ServerEnvelope findById(final long id) {
        // Columns are read by position below, so the indices 1 to 7 must stay in step with the
        // order in this SELECT list.
        final String sql = "SELECT ID, STATE, CONTENT, CREATE_TIMESTAMP, DOC_TYPE, REPLY_ID, FILE_ID FROM SERVER_DOCUMENT_ENVELOPE WHERE ID=?";
        log.trace(sql);
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is used; a missing id returns null rather than
                // throwing.
                if (rs.next()) {
                    ServerEnvelope document = new ServerEnvelope();
                    document.setId(rs.getLong(1));
                    document.setState(rs.getInt(2));
                    document.setContent(readBlob(rs, 3));
                    document.setInsertDate(toDate(rs.getTimestamp(4)));
                    document.setType(rs.getString(5));
                    document.setReplyId(rs.getString(6));
                    document.setFileId(rs.getString(7));
                    return document;
                } else {
                    return null;
                }
            }
        } catch (SQLException | IOException e) {
            log.error("Ошибка получения из БД списка серверных документов ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Получение серверного документа по ссылочному номеру и типу
     *
     * @param replyId идентификатор(ссылочный номер) документа
     * @param docType тип искомого документа, без учёта регистра
     * @return документ или {@code null}, если не найден
     */
    public final ServerEnvelope findByReplyIdAndDocType(final String replyId, final String docType) {
        // Matching on type ignores case because both the stored DOC_TYPE and the argument are
        // upper-cased, so "ack" finds a row stored as "Ack"; REPLY_ID is compared exactly.
        final String sql = "SELECT ID, STATE, CONTENT, CREATE_TIMESTAMP, DOC_TYPE, REPLY_ID, FILE_ID FROM SERVER_DOCUMENT_ENVELOPE WHERE REPLY_ID=? AND UPPER(DOC_TYPE)=?";
        log.trace(sql);
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, replyId);
            // A null docType throws NullPointerException here, before any query runs.
            ps.setString(2, docType.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                // If several rows match, only the first is returned, and without ORDER BY which
                // one comes first is up to the database.
                if (rs.next()) {
                    ServerEnvelope document = new ServerEnvelope();
                    document.setId(rs.getLong(1));
                    document.setState(rs.getInt(2));
                    document.setContent(readBlob(rs, 3));
                    document.setInsertDate(toDate(rs.getTimestamp(4)));
                    document.setType(rs.getString(5));
                    document.setReplyId(rs.getString(6));
                    document.setFileId(rs.getString(7));
                    return document;
                } else {
                    return null;
                }
            }
        } catch (SQLException | IOException e) {
            log.error("Ошибка получения из БД списка серверных документов ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Получение серверного документа по идентификатору файла
     *
     * @param fileId идентификатор файла
     * @return документ или {@code null}, если не найден
     */
    public final ServerEnvelope findByFileId(final String fileId) {
        // Looks up by FILE_ID and, like findById, returns the first match or null, mapping columns
        // by position.
        final String sql = "SELECT ID, STATE, CONTENT, CREATE_TIMESTAMP, DOC_TYPE, REPLY_ID, FILE_ID FROM SERVER_DOCUMENT_ENVELOPE WHERE FILE_ID=?";
        log.trace(sql);
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, fileId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    ServerEnvelope document = new ServerEnvelope();
                    document.setId(rs.getLong(1));
                    document.setState(rs.getInt(2));
                    document.setContent(readBlob(rs, 3));
                    document.setInsertDate(toDate(rs.getTimestamp(4)));
                    document.setType(rs.getString(5));
                    document.setReplyId(rs.getString(6));
                    document.setFileId(rs.getString(7));
                    return document;
                } else {
                    return null;
                }
            }
        } catch (SQLException | IOException e) {
            log.error("Ошибка получения из БД серверного документа ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Получает количество серверных документов в заданных статусах по типам
     *
     * @param state список статусов для фильтрации
     * @return список [тип документа]-[количество документов указанного типа]
     */
    public final Map<String, String> countByDocType(final Integer... state) {
        // The same state clause helper as the list queries supplies the filter, and its
        // placeholders are bound from position 1 in the loop below.
        String where = stateInClause(state);
        // Grouping yields one row per distinct DOC_TYPE with its row count, sorted by type name.
        String sql = "SELECT DOC_TYPE, COUNT(*) AS COUNTS FROM SERVER_DOCUMENT_ENVELOPE" + where + " GROUP BY DOC_TYPE ORDER BY DOC_TYPE";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < state.length; i++) {
                ps.setInt(i + 1, state[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // LinkedHashMap keeps the ORDER BY order of the rows; counts are read as strings,
                // so a group of twelve rows is stored as "12", and rows with a null DOC_TYPE end
                // up under a null key.
                Map<String, String> result = new LinkedHashMap<>();
                while (rs.next()) {
                    String type = rs.getString("DOC_TYPE");
                    String count = rs.getString("COUNTS");
                    result.put(type, count);
                }
                return result;
            }
        } catch (SQLException e) {
            log.error("Ошибка получения из БД списка типов и количества серверных документов ", e);
            throw new RuntimeException(e);
        }
    }
}
