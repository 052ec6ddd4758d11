/*
 * Checks the static helpers of TransportUtils and the SQL, blob and date helpers shared with
 * AbstractDAO. These cover choosing a certificate alias by validity, writing a certificate's
 * subject as XML or its encoding as Base64, and reading single subject fields. They also cover
 * unzipping while refusing entries that leave the target folder, taking the file name from a
 * multipart part header, and listing jars as a classpath. Certificates come from the certs.pem
 * resource, and files live in a per-test temporary folder.
 */
package es.zensavia.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.Part;
import javax.sql.rowset.serial.SerialBlob;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransportUtilsTest {
    @TempDir
    Path dir;

    /** Certificates of certs.pem: valid since 2020, valid since 2025, expired in 2000. */
    private static X509Certificate[] certificates() throws Exception {
        try (InputStream in = TransportUtilsTest.class.getResourceAsStream("/certs.pem")) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
    }

    @Test
    void validAliasIsTheNewestValidCertificate() throws Exception {
        X509Certificate[] c = certificates();
        // Aliases pair with certificates by position; of the two valid ones the newer, "new",
        // wins.
        assertEquals("new", TransportUtils.findValidAlias(new String[] {"old", "new", "expired"}, c));
        assertEquals("old", TransportUtils.findValidAlias(new String[] {"old", "expired"},
                new X509Certificate[] {c[0], c[2]}));
        // With only an expired certificate there is no valid alias and the result is null.
        assertNull(TransportUtils.findValidAlias(new String[] {"expired"}, new X509Certificate[] {c[2]}));
        // An empty alias list, or one alias for three certificates, throws instead of returning.
        assertThrows(IllegalStateException.class, () -> TransportUtils.findValidAlias(new String[0], c));
        assertThrows(IllegalStateException.class, () -> TransportUtils.findValidAlias(new String[] {"old"}, c));
        assertTrue(TransportUtils.isValid(c[0]));
        assertFalse(TransportUtils.isValid(c[2]));
    }

    @Test
    void certificateIsWrittenAsXmlAndBase64() throws Exception {
        X509Certificate old = certificates()[0];
        String xml = TransportUtils.certificateToXml(old, false);
        // Compact output puts the subject on one line, with C, O and CN as child elements of
        // CERTIFICATE in that order.
        assertTrue(xml.contains("<CERTIFICATE><C>RU</C><O>Zensavia</O><CN>Старый</CN></CERTIFICATE>"), xml);
        // The pretty form breaks lines and indents children by two spaces.
        assertTrue(TransportUtils.certificateToXml(old, true).contains("\n  <CN>Старый</CN>"));
        String encoded = TransportUtils.certificateToXml(certificates()[1], false);
        // An attribute named by OID becomes an element of that exact name, holding the plain
        // value.
        assertTrue(encoded.contains("<OID.1.2.643.3.131.1.1>770123456789</OID.1.2.643.3.131.1.1>"), encoded);
        // The Base64 text decodes back to exactly the certificate's encoded bytes.
        assertArrayEquals(old.getEncoded(), Base64.getDecoder().decode(TransportUtils.certificateToBase64(old)));
        assertThrows(IllegalArgumentException.class, () -> TransportUtils.certificateToBase64(null));
    }

    @Test
    void subjectFieldIsReadFromTextOrEncodedValue() throws Exception {
        X509Certificate[] c = certificates();
        // Field names match regardless of case, and a name absent from the subject throws
        // IllegalStateException.
        assertEquals("Старый", TransportUtils.getSubjectField(c[0], "cn"));
        assertEquals("770123456789", TransportUtils.getSubjectField(c[1], "OID.1.2.643.3.131.1.1"));
        assertThrows(IllegalStateException.class, () -> TransportUtils.getSubjectField(c[0], "OU"));
    }

    /**
     * Writes each entry with its own name as content, so unzipped files can be checked against
     * their paths; the same in.zip is overwritten on each call.
     */
    private File zip(String... names) throws IOException {
        File zip = dir.resolve("in.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    void unzipWritesEntriesAndRefusesOnesOutsideTheFolder() throws IOException {
        File out = dir.resolve("out").toFile();
        // Nested entry names create their subfolders under the target.
        TransportUtils.unzip(zip("a.txt", "sub/b.txt"), out);
        assertEquals("a.txt", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("sub/b.txt", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath()), StandardCharsets.UTF_8));

        // This entry's path climbs out of the target with ".."; unzip must throw and must create
        // nothing outside it.
        File zip = zip("../out2/evil.txt");
        assertThrows(IOException.class, () -> TransportUtils.unzip(zip, out));
        assertFalse(dir.resolve("out2").toFile().exists());
    }

    /**
     * A Part whose only answer is the content-disposition header; every other call returns null.
     */
    private static Part part(String contentDisposition) {
        return (Part) Proxy.newProxyInstance(Part.class.getClassLoader(), new Class<?>[] {Part.class},
                (proxy, method, args) -> "getHeader".equals(method.getName())
                        && "content-disposition".equals(args[0]) ? contentDisposition : null);
    }

    @Test
    void fileNameOfPartDropsClientPath() {
        // Both Windows and Unix client paths are cut down to the bare file name, and a part with
        // no filename gives null.
        assertEquals("report.xml", TransportUtils.getFileName(part("form-data; name=\"f\"; filename=\"C:\\dir\\report.xml\"")));
        assertEquals("a.txt", TransportUtils.getFileName(part("form-data; name=\"f\"; filename=\"/home/u/a.txt\"")));
        assertNull(TransportUtils.getFileName(part("form-data; name=\"field\"")));
    }

    @Test
    void classpathListsOnlyJars() throws IOException {
        Files.createFile(dir.resolve("lib.jar"));
        Files.createFile(dir.resolve("notes.txt"));
        // Only the .jar file is listed, followed by a semicolon.
        assertEquals(dir.resolve("lib.jar") + ";", TransportUtils.buildClasspath(dir));
    }

    @Test
    void queryHelpers() throws Exception {
        // No states gives no WHERE clause at all; otherwise there is one placeholder per state.
        assertEquals("", TransportUtils.stateInClause(new Integer[0]));
        assertEquals(" WHERE STATE IN (?,?,?)", TransportUtils.stateInClause(new Integer[] {0, 1, 2}));
        assertEquals("", AbstractDAO.createWhereStateInClause(new Integer[0]));
        assertEquals(" WHERE STATE IN (?,?)", AbstractDAO.createWhereStateInClause(new Integer[] {0, 1}));

        byte[] data = {1, 2, 3};
        assertArrayEquals(data, TransportUtils.readBytes(new SerialBlob(data)));
        // A null blob reads as an empty array, not null.
        assertArrayEquals(new byte[0], TransportUtils.readBytes(null));
        assertArrayEquals(data, AbstractDAO.blob(new SerialBlob(data)));
        assertArrayEquals(new byte[0], AbstractDAO.blob((java.sql.Blob) null));

        Timestamp ts = new Timestamp(1_700_000_000_123L);
        // Both conversions must return a plain Date, not the Timestamp, with the same millisecond
        // time.
        for (Date date : new Date[] {TransportUtils.toDate(ts), AbstractDAO.convert(ts)}) {
            assertSame(Date.class, date.getClass());
            assertEquals(ts.getTime(), date.getTime());
        }
    }
}
