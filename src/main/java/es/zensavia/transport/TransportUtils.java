package es.zensavia.transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.Part;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Утилиты
 */
public class TransportUtils {
    /**
     * Источник подключений
     */
    protected DataSource dataSource;

    /**
     * Установить источник подключений
     *
     * @param dataSource источник подключений
     */
    public final void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Получить подключение из источника подключений
     *
     * @return подключение
     * @throws SQLException при ошибках работы с базой данных
     */
    protected final Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Сформировать условие WHERE STATE IN с параметром для каждого статуса
     *
     * @param states перечень статусов
     * @return условие запроса с параметрами или пустая строка, если статусов нет
     */
    public static String stateInClause(Integer[] states) {
        String stateInClause = "";
        // An empty array yields an empty string, so callers can append the result unconditionally;
        // with three states it yields " WHERE STATE IN (?,?,?)".
        if (states.length > 0) {
            StringBuilder sb = new StringBuilder(stateInClause);
            sb.append(" WHERE STATE IN (");
            for (int i = 0; i < states.length; i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append("?");
            }
            sb.append(")");
            stateInClause = sb.toString();
        }
        return stateInClause;
    }

    /**
     * Прочитать содержимое типа {@link Blob} в массив байтов
     *
     * @param resultSet результирующий набор данных
     * @param i         номер колонки
     * @return массив байтов
     * @throws SQLException при ошибках работы с базой данных
     * @throws IOException при ошибках ввода-вывода
     */
    public static byte[] readBlob(ResultSet resultSet, int i) throws SQLException, IOException {
        byte[] result = null;
        // Прочитать поле
        Blob blob;
        // A SQL NULL column returns null, unlike readBytes, which returns an empty array.
        if ((blob = resultSet.getBlob(i)) != null) {
            try (InputStream is = blob.getBinaryStream()) {
                result = IOUtils.toByteArray(is);
            } finally {
                // The blob is freed even when reading fails, releasing the resources the driver
                // holds for it.
                blob.free();
            }
        }
        return result;
    }

    /**
     * Прочитать содержимое типа {@link Blob} в массив байтов
     *
     * @param blob данные
     * @return массив байтов (пустой, если данных нет)
     * @throws SQLException при ошибках работы с базой данных
     * @throws IOException при ошибках ввода-вывода
     */
    public static byte[] readBytes(Blob blob) throws SQLException, IOException {
        byte[] result = new byte[0];
        if (blob != null) {
            try (InputStream is = blob.getBinaryStream()) {
                result = IOUtils.toByteArray(is);
            } finally {
                blob.free();
            }
        }
        return result;
    }

    /**
     * Тип {@link Timestamp} в тип {@link Date}
     *
     * @param time время
     * @return время
     */
    public static Date toDate(Timestamp time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time.getTime());
        return calendar.getTime();
    }

    /**
     * Найти в массиве сертификатов самый новый сертификат, период действия которого содержит текущую дату
     *
     * @param aliases       алиасы сертификатов
     * @param certificates  сертификаты для поиска
     * @return алиас сертификата или null, если здесь нет валидных сертификатов
     */
    public static String findValidAlias(String[] aliases, X509Certificate[] certificates) {
        if (aliases == null || aliases.length == 0) {
            throw new IllegalStateException("Список сертификатов пуст");
        }
        // Aliases and certificates are matched by index, so both arrays must be the same length
        // and in the same order.
        if (aliases.length != certificates.length) {
            throw new IllegalStateException("Алиасы и сертификаты не соответствуют");
        }
        Date now = new Date();
        String signAlias = null;
        Date signDate = null;
        for (int i = 0; i < aliases.length; ++i) {
            String alias = aliases[i];
            X509Certificate certificate = certificates[i];
            Date from = certificate.getNotBefore();
            Date to = certificate.getNotAfter();
            // Bounds are inclusive here: a certificate is valid at the exact NotBefore and
            // NotAfter instants, unlike isValid, which excludes both ends.
            if (!now.before(from) && !now.after(to)) {
                // Among valid certificates the one with the latest NotBefore wins; on equal start
                // dates the earlier array entry is kept.
                if (signDate == null || signDate.before(from)) {
                    signDate = from;
                    signAlias = alias;
                }
            }
        }
        return signAlias;
    }

    /**
     * Представить данные сертификата X.509 в виде XML
     *
     * @param certificate сертификат
     * @param indent      признак формирования с отступами
     * @return XML
     */
    public static String certificateToXml(X509Certificate certificate, boolean indent) throws ParserConfigurationException,
            TransformerException {
        // Создание нового XML документа
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        Element rootElement = doc.createElement("CERTIFICATE");
        doc.appendChild(rootElement);
        // Оформление данных субъекта сертификата
        Principal subject = certificate.getSubjectDN();
        String subjectName = subject.getName();
        try {
            LdapName ldapDN = new LdapName(subjectName);
            for (Rdn rdn : ldapDN.getRdns()) {
                String type = rdn.getType();
                // An encoded binary value is decoded as getSubjectField does.
                String value = subjectValue(rdn.getValue());
                Element element = doc.createElement(type.toUpperCase());
                element.appendChild(doc.createTextNode(value));
                rootElement.appendChild(element);
            }
            // Формирование XML документа
            StringWriter stringWriter = new StringWriter();
            StreamResult result = new StreamResult(stringWriter);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            if (indent) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // This extra property sets an indent width of two, since the INDENT flag alone may
                // add line breaks without spaces.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return stringWriter.toString();
        } catch (InvalidNameException e) {
            throw new IllegalStateException("Ошибка формирования XML документа с данными сертификата", e);
        }
    }

    /**
     * Представить данные сертификата X509 в виде строки в формате BASE64
     *
     * @param certificate сертификат
     * @return строка в формате BASE64
     */
    public static String certificateToBase64(X509Certificate certificate) throws CertificateEncodingException {
        if (certificate == null) {
            throw new IllegalArgumentException("Не задан сертификат для сериализации");
        }
        // Encodes the DER form without line breaks; the bytes are ASCII, so the platform charset
        // decodes them unchanged.
        byte[] encoded64 = Base64.encodeBase64(certificate.getEncoded());
        return new String(encoded64);
    }

    /**
     * Извлечь указанное поле профиля субъекта из сертификата X.509
     *
     * @param certificate сертификат
     * @param head        поле
     * @return поле профиля субъекта
     */
    public static String getSubjectField(X509Certificate certificate, String head) {
        Principal subject = certificate.getSubjectDN();
        String subjectName = subject.getName();
        try {
            LdapName ldapDN = new LdapName(subjectName);
            for (Rdn rdn : ldapDN.getRdns()) {
                String type = rdn.getType();
                if (head.equalsIgnoreCase(type)) {
                    return subjectValue(rdn.getValue());
                }
            }
            // Reached when no RDN type matches the requested field, compared ignoring case; a
            // missing field is always an exception, never null.
            throw new IllegalStateException("Поле [" + head + "] не найдено в сертификате");
        } catch (InvalidNameException e) {
            throw new IllegalStateException("Поле [" + head + "] не найдено в сертификате", e);
        }
    }

    /**
     * Значение поля профиля субъекта: строка как есть, иначе строка из ANS1 структуры
     */
    private static String subjectValue(Object obj) {
        // A plain string value is returned as is; any other value is cast to a byte
        // array, so a non-string, non-byte value throws ClassCastException.
        if (obj instanceof String) {
            return (String) obj;
        }
        // Строка лежит в ANS1 структуре. Вытянем из нее подстроку. Позиция зависит от кодировки.
        byte[] bytes = (byte[]) obj;
        // Length byte at or below 128 is treated as a short form, so the value starts
        // after tag and length (offset 2); otherwise the low 7 bits count extra length
        // bytes, e.g. 0x82 gives offset 2 + 2 = 4.
        int offset = (bytes[1] & 0xff) <= 128 ? 2 : 2 + (bytes[1] & 127);
        byte[] src = Arrays.copyOfRange(bytes, offset, bytes.length);
        // Tag 0x1e is decoded as UTF-16 without a byte order mark, which Java reads as
        // big-endian; every other tag is decoded as UTF-8.
        if (bytes[0] == 0x1e) { // Кодировка UTF-16BE
            return new String(src, StandardCharsets.UTF_16);
        } else {
            return new String(src, StandardCharsets.UTF_8);
        }
    }

    /**
     * Проверить действительность сертификата по дате
     *
     * @param certificate сертификат
     * @return TRUE - сертификат действителен
     */
    public static boolean isValid(X509Certificate certificate) {
        Date certificateStartDate = certificate.getNotBefore();
        Date certificateStopDate = certificate.getNotAfter();
        Date now = new Date();
        // Both ends are exclusive, so at the exact NotBefore or NotAfter instant the certificate
        // counts as invalid.
        return now.after(certificateStartDate) && now.before(certificateStopDate);
    }

    /**
     * Распаковать ZIP файл
     *
     * @param zipFile файл zip
     * @param folder  куда распаковать
     * @throws IOException при ошибках ввода-вывода
     */
    public static void unzip(File zipFile, File folder) throws IOException {
        try (FileInputStream fis = new FileInputStream(zipFile);
             ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry zipEntry = zis.getNextEntry();
            String canonicalFolder = folder.getCanonicalPath();
            while (zipEntry != null) {
                String fileName = zipEntry.getName();
                File newFile = new File(folder + File.separator + fileName);
                // Не допускать выхода за пределы папки распаковки
                String canonicalFile = newFile.getCanonicalPath();
                // The separator is appended before the prefix test so that a sibling folder like
                // "out2" does not pass as inside "out".
                if (!canonicalFile.equals(canonicalFolder)
                        && !canonicalFile.startsWith(canonicalFolder + File.separator)) {
                    throw new IOException("Недопустимый путь в архиве: " + fileName);
                }
                // Parent folders are created for every entry, since archives may list files
                // without their directory entries.
                new File(newFile.getParent()).mkdirs();
                if (!zipEntry.isDirectory()) {
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        // The stream is not closed here, because closing the copy target must not
                        // end the archive; reading stops at the end of the current entry.
                        IOUtils.copy(zis, fos);
                    }
                }
                zis.closeEntry();
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        }
    }

    /**
     * Получение имени файла из запроса
     *
     * @param part часть запроса
     * @return имя файла
     */
    public static String getFileName(Part part) {
        for (String cd : part.getHeader("content-disposition").split(";")) {
            // The first parameter starting with "filename" is taken; null is returned when the
            // header has none, and a missing content-disposition header throws.
            if (cd.trim().startsWith("filename")) {
                String fileName = cd.substring(cd.indexOf('=') + 1).trim().replace("\"", "");
                // Both slash kinds are stripped so a full client path such as "C:\dir\a.txt"
                // yields "a.txt", also when both kinds occur.
                String name = fileName.substring(fileName.lastIndexOf('/') + 1);
                return name.substring(name.lastIndexOf('\\') + 1);
            }
        }
        return null;
    }

    /**
     * Составить указание путей для имен jar файлов в заданной папке
     *
     * @param path путь к папке
     * @return пути jar файлов, каждый с завершающей точкой с запятой
     */
    public static String buildClasspath(Path path) {
        StringBuilder result = new StringBuilder();
        File dir = path.toFile();
        // listFiles returns null when the path is not a readable folder, which fails here with a
        // NullPointerException.
        for (File file : dir.listFiles()) {
            String fileName = file.getName();
            if (fileName.endsWith(".jar")) {
                // Each path ends with ";", so "a.jar" and "b.jar" give "dir/a.jar;dir/b.jar;"; no
                // jars give an empty string.
                result.append(file.getPath()).append(";");
            }
        }
        return result.toString();
    }
}
