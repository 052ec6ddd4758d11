/*
 * Stores and reads rows of the SERVER_DOCUMENT_ENVELOPE table through the inherited dataSource,
 * opening a new connection for each call and closing it with try-with-resources. Full reads map
 * every selected column, including the CONTENT blob, into ServerDocumentEnvelope. Light reads skip
 * CONTENT, CREATE_TIMESTAMP and FILE_ID and fill ServerDocumentEnvelopeLight instead. Filtered
 * list queries are built as text from an inherited state clause plus an optional DOC_TYPE
 * condition, and their placeholders are then bound in that same order. Every SQLException is
 * logged and rethrown wrapped in RuntimeException, so callers only ever see unchecked failures.
 */
package es.zensavia.transport;

import es.zensavia.transport.pojo.ServerDocumentEnvelope;
import es.zensavia.transport.pojo.ServerDocumentEnvelopeLight;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerDocumentDAO extends AbstractDAO {
  
  private static final Logger log = LoggerFactory.getLogger(ServerDocumentDAO.class);

  /**
   * Вставка нового входящего документа
   */
  public int insert(String replyId, String fileId, String docType, byte[] content) {
    // Wraps the array in a stream and delegates, so the whole content is held in memory; a null
    // array fails here before any database work.
    return insert(replyId, fileId, docType, new ByteArrayInputStream(content));
  }

  /**
   * Вставка нового входящего документа; возвращает сгенерированный идентификатор
   */
  public int insert(String replyId, String fileId, String docType, InputStream in) {
    // STATE and CREATE_TIMESTAMP are not listed, so new rows get whatever values the table assigns
    // to them.
    String sql = "INSERT INTO SERVER_DOCUMENT_ENVELOPE (CONTENT, REPLY_ID, DOC_TYPE, FILE_ID) VALUES (?, ?, ?, ?)";
    try {
      try (Connection conn = dataSource.getConnection();
          PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
        // The driver reads the stream while the statement runs; this method does not close it, so
        // the caller keeps ownership.
        ps.setBlob(1, in);
        ps.setString(2, replyId);
        ps.setString(3, docType);
        ps.setString(4, fileId);
        ps.executeUpdate();
        try (ResultSet rs = ps.getGeneratedKeys()) {
          if (rs.next()) {
            // The first generated key column is returned as int, even though the read methods
            // treat ID as long.
            return rs.getInt(1);
          } else {
            // This RuntimeException is not a SQLException, so it passes the catch below without
            // being logged; executeUpdate has already run when it is thrown.
            throw new RuntimeException("Unknown id");
          }

        }
      }
    } catch (SQLException e) {
      log.error("Ошибка сохранения нового входящего документа", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Получения списка документов из БД
   */
  public List<ServerDocumentEnvelope> getList(String docType, Integer... states) {
    // The guard avoids joining the states array into a string when debug logging is off.
    if(log.isDebugEnabled()) {
      String joined = StringUtils.join(states, ",");
      log.debug("Получения списка документов в статусах: {}", joined);      
    }

    String sql = "SELECT ID, STATE, CONTENT, CREATE_TIMESTAMP, DOC_TYPE, REPLY_ID, FILE_ID FROM SERVER_DOCUMENT_ENVELOPE";

    // Whether a WHERE is present after this is found by searching the SQL text below, so the
    // DOC_TYPE condition either joins with AND or starts its own WHERE.
    sql += createWhereStateInClause(states);
    
    if (StringUtils.isNotBlank(docType)) {
      if (sql.contains("WHERE")) {
        sql += " AND";
      } else {
        sql += " WHERE";
      }

      sql += " DOC_TYPE=?";
    }

    log.trace(sql);

    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(sql)) {
      // Placeholders are numbered from 1 in text order: the states first, one placeholder each in
      // the inherited clause, then DOC_TYPE. For states {1, 2} and docType "WAYBILL" the indexes
      // are 1, 2 and 3.
      int index = 0;

      for (int i = 0; i < states.length; i++) {
        index++;
        ps.setInt(index, states[i]);
      }

      // This must use the same blank test as the SQL building above, or the number of placeholders
      // and the bound parameters would disagree.
      if (StringUtils.isNotBlank(docType)) {
        index++;
        ps.setString(index, docType);
      }
      try (ResultSet rs = ps.executeQuery()) {
        List<ServerDocumentEnvelope> envelopes = new ArrayList<ServerDocumentEnvelope>();

        while (rs.next()) {
          // Both full list queries select the same seven column labels, so the shared mapper can
          // read them by name.
          ServerDocumentEnvelope envelope = createEnvelopeForList(rs);
          envelopes.add(envelope);
        }

        return envelopes;
      }
    } catch (SQLException | IOException e) {
      log.error("Ошибка получения из БД списка серверных документов ", e);
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Получения списка документов из БД
   */
  public List<ServerDocumentEnvelopeLight> getLightList(String docType, Integer... states) {
    if(log.isDebugEnabled()) {
      String joined = StringUtils.join(states, ",");
      log.debug("Получения списка документов в статусах: {}", joined);      
    }

    // Leaves out CONTENT, so listing does not fetch the document bodies.
    String sql = "SELECT ID, STATE, DOC_TYPE, REPLY_ID FROM SERVER_DOCUMENT_ENVELOPE";

    // Same WHERE assembly and binding order as getList; the two methods must stay in step.
    sql += createWhereStateInClause(states);
    
    if (StringUtils.isNotBlank(docType)) {
      if (sql.contains("WHERE")) {
        sql += " AND";
      } else {
        sql += " WHERE";
      }

      sql += " DOC_TYPE=?";
    }

    log.trace(sql);

    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(sql)) {
      int index = 0;

      for (int i = 0; i < states.length; i++) {
        index++;
        ps.setInt(index, states[i]);
      }

      if (StringUtils.isNotBlank(docType)) {
        index++;
        ps.setString(index, docType);
      }
      try (ResultSet rs = ps.executeQuery()) {
        List<ServerDocumentEnvelopeLight> envelopes = new ArrayList<ServerDocumentEnvelopeLight>();

        while (rs.next()) {
          ServerDocumentEnvelopeLight envelope = createLightEnvelopeForList(rs);
          envelopes.add(envelope);
        }

        return envelopes;
      }
    } catch (SQLException | IOException e) {
      log.error("Ошибка получения из БД списка серверных документов ", e);
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Returns every row with the given reply id, with full content and in no order set by the query;
   * the list is empty when nothing matches.
   */
  public List<ServerDocumentEnvelope> getListByReplyId(String replyId) {
    String sql =
        "SELECT ID, STATE, CONTENT, CREATE_TIMESTAMP, DOC_TYPE, REPLY_ID, FILE_ID FROM SERVER_DOCUMENT_ENVELOPE WHERE REPLY_ID=?";

    log.trace(sql);

    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, replyId);

      try (ResultSet rs = ps.executeQuery()) {
        List<ServerDocumentEnvelope> envelopes = new ArrayList<ServerDocumentEnvelope>();

        while (rs.next()) {
          ServerDocumentEnvelope envelope = createEnvelopeForList(rs);
          envelopes.add(envelope);
        }

        return envelopes;
      }
    } catch (SQLException | IOException e) {
      log.error("Ошибка получения из БД списка серверных документов ", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Light counterpart of getListByReplyId, built without the content column.
   */
  public List<ServerDocumentEnvelopeLight> getLightListByReplyId(String replyId) {
    String sql =
        "SELECT ID, STATE, DOC_TYPE, REPLY_ID FROM SERVER_DOCUMENT_ENVELOPE WHERE REPLY_ID=?";

    log.trace(sql);

    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, replyId);

      try (ResultSet rs = ps.executeQuery()) {
        List<ServerDocumentEnvelopeLight> envelopes = new ArrayList<ServerDocumentEnvelopeLight>();

        while (rs.next()) {
          ServerDocumentEnvelopeLight envelope = createLightEnvelopeForList(rs);
          envelopes.add(envelope);
        }

        return envelopes;
      }
    } catch (SQLException | IOException e) {
      log.error("Ошибка получения из БД списка серверных документов ", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads columns by label, so it works for any query selecting these names in any order. CONTENT
   * goes through the inherited blob helper and CREATE_TIMESTAMP through convert.
   */
  private static ServerDocumentEnvelope createEnvelopeForList(ResultSet rs) throws SQLException, IOException {
    ServerDocumentEnvelope envelope = new ServerDocumentEnvelope();
    
    Long id = rs.getLong("ID");
    envelope.setId(id);
    
    int state = rs.getInt("STATE");
    envelope.setState(state);
    
    Blob blob = rs.getBlob("CONTENT");
    byte[] content = blob(blob);
    envelope.setContent(content);
    
    Timestamp createTimestamp = rs.getTimestamp("CREATE_TIMESTAMP");
    Date date = convert(createTimestamp);
    envelope.setDate(date);
    
    String envelopeDocType = rs.getString("DOC_TYPE");
    envelope.setType(envelopeDocType);
    
    String replyId = rs.getString("REPLY_ID");
    envelope.setReplyId(replyId);
    
    String fileId = rs.getString("FILE_ID");
    envelope.setFileId(fileId);
    
    return envelope;
  }
  
  /**
   * Reads only the four columns the light queries select; adding a field here also means adding
   * its column to both light SELECTs.
   */
  private static ServerDocumentEnvelopeLight createLightEnvelopeForList(ResultSet rs) throws SQLException, IOException {
    ServerDocumentEnvelopeLight envelope = new ServerDocumentEnvelopeLight();
    
    Long id = rs.getLong("ID");
    envelope.setId(id);
    
    int state = rs.getInt("STATE");
    envelope.setState(state);
    
    String envelopeDocType = rs.getString("DOC_TYPE");
    envelope.setType(envelopeDocType);
    
    String replyId = rs.getString("REPLY_ID");
    envelope.setReplyId(replyId);
    
    return envelope;
  }

  public List<ServerDocumentEnvelopeLight> getAll() {
    // With a single argument the null binds to docType and states is empty, so no DOC_TYPE filter
    // is added and no state placeholders are bound.
    return getLightList(null);
  }

  public boolean delete(long docId) {
    String sql = "DELETE FROM SERVER_DOCUMENT_ENVELOPE WHERE ID=?";

    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(sql)) {
      log.info("Удаление документа: {}", docId);
      ps.setLong(1, docId);
      int count = ps.executeUpdate();
      // True only when exactly one row was removed; an unknown id gives false rather than an
      // exception.
      return count == 1;
    } catch (SQLException e) {
      log.error("Ошибка удаления документа:" + docId, e);
      throw new RuntimeException(e);
    }

  }

  public ServerDocumentEnvelope get(long id) {
    String sql =
        "SELECT ID, STATE, CONTENT, CREATE_TIMESTAMP, DOC_TYPE, REPLY_ID, FILE_ID FROM SERVER_DOCUMENT_ENVELOPE WHERE ID=?";

    log.trace(sql);

    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setLong(1, id);

      try (ResultSet rs = ps.executeQuery()) {
        // Columns are read by position, so indexes 1 to 7 must match the SELECT list above.
        if (rs.next()) {
          ServerDocumentEnvelope envelope = new ServerDocumentEnvelope();
          
          Long envelopeId = rs.getLong(1);
          envelope.setId(envelopeId);

          int state = rs.getInt(2);
          envelope.setState(state);

          byte[] content = blob(rs, 3);
          envelope.setContent(content);
          
          Timestamp createTimestamp = rs.getTimestamp(4);
          Date date = convert(createTimestamp);
          envelope.setDate(date);

          String envelopeDocType = rs.getString(5);
          envelope.setType(envelopeDocType);

          String replyId = rs.getString(6);
          envelope.setReplyId(replyId);

          String fileId = rs.getString(7);
          envelope.setFileId(fileId);
          
          return envelope;
        }

        // When no row has this id the result is null, not an exception.
        return null;
      }
    } catch (SQLException | IOException e) {
      log.error("Ошибка получения из БД списка серверных документов ", e);
      throw new RuntimeException(e);
    }

  }

  public ServerDocumentEnvelope getByReplyId(String uuid) {
    // Fixes the document type to WAYBILL.
    return getByReplyIdAndDocType(uuid, "WAYBILL");
  }
  
  public ServerDocumentEnvelope getByReplyIdAndDocType(String uuid, String docType) {
    String sql =
        "SELECT ID, STATE, CONTENT, CREATE_TIMESTAMP, DOC_TYPE, REPLY_ID, FILE_ID FROM SERVER_DOCUMENT_ENVELOPE WHERE REPLY_ID=? AND UPPER(DOC_TYPE)=?";
    
    log.trace(sql);

    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, uuid);
      // Both sides are upper-cased, so the type match ignores case; for example "waybill" finds a
      // row stored as "Waybill". A null docType throws NullPointerException here, which the
      // SQLException handler does not catch.
      ps.setString(2, docType.toUpperCase());

      try (ResultSet rs = ps.executeQuery()) {
        // Only the first matching row is mapped. If several rows share the reply id and type, the
        // query does not fix which one comes first.
        if (rs.next()) {
          ServerDocumentEnvelope envelope = new ServerDocumentEnvelope();
          
          Long id = rs.getLong(1);
          envelope.setId(id);

          int state = rs.getInt(2);
          envelope.setState(state);

          byte[] content = blob(rs, 3);
          envelope.setContent(content);
          
          Timestamp createTimestamp = rs.getTimestamp(4);
          Date date = convert(createTimestamp);
          envelope.setDate(date);
          
          String envelopeDocType = rs.getString(5);
          envelope.setType(envelopeDocType);
          
          String replyId = rs.getString(6);
          envelope.setReplyId(replyId);
          
          String fileId = rs.getString(7);
          envelope.setFileId(fileId);
          
          return envelope;
        }

        return null;
      }
    } catch (SQLException | IOException e) {
      log.error("Ошибка получения из БД списка серверных документов ", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Groups rows by DOC_TYPE within the given states; the LinkedHashMap keeps the ascending
   * DOC_TYPE order of the query.
   */
  public Map<String, String> getDocTypesAndCounts(Integer... state) {
    String where = createWhereStateInClause(state);
    
    String sql = "SELECT DOC_TYPE, COUNT(*) AS COUNTS FROM SERVER_DOCUMENT_ENVELOPE" + where + " GROUP BY DOC_TYPE ORDER BY DOC_TYPE";
    
    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(sql)) {
      // One placeholder per state is bound from index 1, so the inherited clause must produce them
      // in array order.
      for (int i = 0; i < state.length; i++) {
        ps.setInt(i + 1, state[i]);
      }
      try (ResultSet rs = ps.executeQuery()) {
        Map<String, String> typesAndCounts = new LinkedHashMap<String, String>();
        
        while (rs.next()) {
          String type = rs.getString("DOC_TYPE");
          // COUNT(*) is read with getString, so counts reach the caller as decimal text such as
          // "12".
          String count = rs.getString("COUNTS");
          typesAndCounts.put(type, count);
        }
        
        return typesAndCounts;
      }
    } catch (SQLException e) {
      log.error("Ошибка получения из БД списка типов и количества серверных документов ", e);
      throw new RuntimeException(e);
    }
  }
  
}
