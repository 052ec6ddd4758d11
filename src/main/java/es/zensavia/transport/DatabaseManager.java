/*
 * Opens an embedded Derby database by name, creating the database and its tables on first use, and
 * gives that one data source to the three envelope repositories, which then draw their connections
 * from it. Callers get the single manager through getInstance and may change the name with
 * setDatabaseName before open. They then use the repository getters. compressTable relies on open
 * having set the data source. shutdown builds a Derby shutdown URL from the same name and, once
 * that call returns, clears the instance.
 */
package es.zensavia.transport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.derby.jdbc.EmbeddedDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.util.DerbyUtil;

/**
 * Менеджер работы с базой данных транспорта
 */
public class DatabaseManager {
    private static Logger logger = LoggerFactory.getLogger(DatabaseManager.class);
    /**
     * Имя базы данных
     */
    private String databaseName = "transportDB";
    /**
     * The repositories exist as soon as the manager does, but they have no data source to draw
     * connections from until open runs.
     */
    private final TicketEnvelopeDao ticketRepository = new TicketEnvelopeDao();
    private final ClientDocumentEnvelopeDao documentRepository = new ClientDocumentEnvelopeDao();
    private final ServerDocumentEnvelopeDao archiveRepository = new ServerDocumentEnvelopeDao();
    /**
     * Таблицы обмена
     */
    private final TransportUtils[] repositories = new TransportUtils[] {
        ticketRepository,
        documentRepository,
        archiveRepository
    };
    /**
     * Экземпляр
     */
    private static DatabaseManager instance;
    /**
     * TRUE - открыта
     */
    private boolean opened = false;
    /**
     * TRUE - закрыта
     */
    private boolean closed = false;
    /**
     * URL
     */
    private String pendingUrl = null;
    /**
     * Встроенный источник данных
     */
    private EmbeddedDataSource embeddedDataSource;

    /**
     * Конструктор по-умолчанию (для создания единственного объекта)
     */
    private DatabaseManager() {
    }

    /**
     * Получить экземпляр
     *
     * @return экземпляр
     */
    public static DatabaseManager getInstance() {
        // The manager is built on the first call. After shutdown clears instance, the next call
        // builds a fresh one with the default name transportDB.
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Открыть базу данных
     *
     * @throws ReflectiveOperationException ошибка обращения к классу
     * @throws SQLException                 при ошибках работы с базой данных
     */
    public final void open() throws ReflectiveOperationException, SQLException {
        logger.info("Открытие БД");
        // Встроенный драйвер
        Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
        // Настройка источника БД
        embeddedDataSource = new EmbeddedDataSource();
        logger.debug("Открытие БД: {}", databaseName);
        embeddedDataSource.setDatabaseName(databaseName);
        // The create attribute makes Derby create the database at the first connection if it does
        // not exist yet.
        embeddedDataSource.setCreateDatabase("create");

        // Если таблицы не созданы
        try (Connection dbConnection = embeddedDataSource.getConnection()) {
            DatabaseMetaData dbmd = dbConnection.getMetaData();
            // Only TICKET_ENVELOPE is checked: if it exists, the script is not run and the other
            // tables are taken as present.
            ResultSet rs = dbmd.getTables(null, null, "TICKET_ENVELOPE", null);
            if (rs.next()) {
                logger.debug("Создание таблиц не требуется");
            } else {
                createTables(dbConnection);
            }
        } catch (Exception e) {
            logger.debug("Ошибка при создании БД");
            // Any failure while checking or creating tables, including an IOException from reading
            // the script, is rethrown unchecked. The loop below is then never reached, so the
            // repositories get no data source.
            throw new RuntimeException(e);
        }

        // Установка источников данных во все таблицы обмена
        for (TransportUtils repository : repositories) {
            // All repositories share this one data source, so they all work on the same database.
            repository.setDataSource(embeddedDataSource);
        }
    }

    /**
     * Получить репозиторий квитанций
     *
     * @return репозиторий квитанций
     */
    public final TicketEnvelopeDao getTicketRepository() {
        return ticketRepository;
    }

    /**
     * Получить репозиторий документов
     *
     * @return репозиторий документов
     */
    public final ClientDocumentEnvelopeDao getDocumentRepository() {
        return documentRepository;
    }

    /**
     * Получить репозиторий архива
     *
     * @return репозиторий архива
     */
    public final ServerDocumentEnvelopeDao getArchiveRepository() {
        return archiveRepository;
    }

    /**
     * Закрыть базу данных
     */
    public final void shutdown() {
        try {
            logger.info("Закрытие БД");
            // With the default name this yields jdbc:derby:transportDB;shutdown=true.
            String dbUrl = MessageFormat.format("jdbc:derby:{0};{1}", databaseName, "shutdown=true");
            logger.debug("Закрытие БД URL: {}", dbUrl);
            DerbyUtil.shutdown(dbUrl);
            // instance is cleared only when DerbyUtil.shutdown returns normally. If it throws, the
            // error is logged and not rethrown, and the old manager stays in place.
            instance = null;
        } catch (Throwable th) {
            logger.error("Ошибка при закрытии базы:", th);
        }
    }

    /**
     * Создание таблиц базы данных
     *
     * @throws SQLException при ошибках работы с базой данных
     * @throws IOException при ошибках ввода-вывода
     */
    private static void createTables(Connection connection) throws SQLException, IOException {
        logger.debug("Новая БД. Создание таблиц.");
        Statement statement = connection.createStatement();
        try (InputStream in = DatabaseManager.class.getResourceAsStream("/sql/create.sql")) {
            String sql = IOUtils.toString(in, StandardCharsets.UTF_8);
            // The script is read from the classpath as UTF-8 and cut at each semicolon. Each piece
            // is trimmed, and blank pieces, such as whitespace after the last semicolon, are
            // skipped below.
            String[] commands = StringUtils.split(sql, ";");
            for (String command : commands) {
                String trimmed = command.trim();
                logger.debug(trimmed);
                if (StringUtils.isBlank(trimmed)) {
                    continue;
                }
                statement.execute(trimmed);
            }
        }
        logger.debug("Новая БД. Создание таблиц завершено.");
    }

    /**
     * Уточнить имя базы данных
     *
     * @param databaseName имя базы данных
     */
    public final void setDatabaseName(String databaseName) {
        // open and shutdown read this name when they run. A change after open makes shutdown use
        // the new name while the repositories keep the data source for the old one.
        this.databaseName = databaseName;
    }

    /**
     * Сжатие таблицы
     *
     * @param tableName таблица
     */
    public final void compressTable(String tableName) {
        logger.debug("Сжатие таблицы:{}", tableName);
        final String sql = "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)";
        try (Connection conn = embeddedDataSource.getConnection()) {
            try (CallableStatement cs = conn.prepareCall(sql)) {
                // The arguments are schema, table and a sequential flag; APP is Derby's default
                // schema. The table name is passed unchanged, so it must match the stored form,
                // which is upper case for unquoted names. A non-zero third argument selects the
                // sequential mode.
                cs.setString(1, "APP");
                cs.setString(2, tableName);
                cs.setShort(3, (short)1);
                cs.execute();
            }
        } catch (SQLException ex) {
            logger.error("Compress table " + tableName + " error", ex);
            // The failure is logged and rethrown unchecked, so callers need not declare
            // SQLException.
            throw new RuntimeException(ex);
        }
    }
}
