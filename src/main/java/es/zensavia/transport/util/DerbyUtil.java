package es.zensavia.transport.util;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Утилиты встроенной БД Derby
 */
public final class DerbyUtil {
    /**
     * SQLState, которым Derby сообщает об успешном закрытии одной базы данных
     */
    private static final String DATABASE_SHUTDOWN = "08006";

    private DerbyUtil() {
    }

    /**
     * Закрыть базу данных
     *
     * @param url URL вида "jdbc:derby:имя;shutdown=true"
     * @throws SQLException при ошибке закрытия
     */
    public static void shutdown(String url) throws SQLException {
        try {
            DriverManager.getConnection(url).close();
        } catch (SQLException e) {
            // Derby reports a successful shutdown by throwing state 08006, so only other states
            // are failures.
            if (!DATABASE_SHUTDOWN.equals(e.getSQLState())) {
                throw e;
            }
        }
    }
}
