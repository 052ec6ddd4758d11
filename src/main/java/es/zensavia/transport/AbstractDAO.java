/*
 * Base for data-access classes: holds an injected DataSource for subclasses and offers static
 * helpers that build a parameterized state filter, read BLOB columns into byte arrays and turn SQL
 * timestamps into Date values.
 */
package es.zensavia.transport;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;

public class AbstractDAO {

    protected DataSource dataSource;

    public void setDataSource(DataSource ds) {
        this.dataSource = ds;
    }

    /**
     * Builds one placeholder per state so callers bind the values themselves: three states give "
     * WHERE STATE IN (?,?,?)", an empty array gives "" and a null array throws.
     */
    public static String createWhereStateInClause(Integer[] states) {
        String sql = "";

        if (states.length > 0) {
            StringBuilder sb = new StringBuilder(sql);
            sb.append(" WHERE STATE IN (");
            for (int i = 0; i < states.length; ++i) {
                if (i != 0) sb.append(",");
                sb.append("?");
            }
            sb.append(")");
            sql = sb.toString();
        }

        return sql;
    }

    /**
     * Returns null when the column holds SQL NULL, and the blob is freed even if reading the
     * stream fails.
     */
    public static byte[] blob(ResultSet rs, int column) throws SQLException, IOException {
        byte[] content = null;
        Blob blob = rs.getBlob(column);
        if (blob != null) {
            try (InputStream stream = blob.getBinaryStream()) {
                content = IOUtils.toByteArray(stream);
            } finally {
                blob.free();
            }
        }
        return content;
    }

    /**
     * Unlike the ResultSet overload, a null blob yields an empty array rather than null.
     */
    public static byte[] blob(Blob blob) throws SQLException, IOException {
        byte[] content = new byte[0];
        if (blob != null) {
            try (InputStream stream = blob.getBinaryStream()) {
                content = IOUtils.toByteArray(stream);
            } finally {
                blob.free();
            }
        }
        return content;
    }

    /**
     * ts must not be null, since its millisecond value is read directly.
     */
    public static Date convert(Timestamp ts) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts.getTime());
        return cal.getTime();
    }
}
