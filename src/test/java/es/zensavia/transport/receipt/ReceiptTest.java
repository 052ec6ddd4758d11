/*
 * Checks cheque parsing and writing. A cheque file's kind is detected (1 for the bottle cheque, 2
 * for the nopdf one), and the format registered for that kind reads every field. Writing the
 * receipt to compact or pretty XML and parsing it again must give an equal toString. The tests
 * also check that serialization round trips, that cheques with both kinds, neither or malformed
 * XML are rejected, and that known document types match regardless of case.
 */
package es.zensavia.transport.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SerializationUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import es.zensavia.transport.util.XmlHelper;

class ReceiptTest {
	@TempDir
	Path dir;

	static File resource(String name) throws URISyntaxException {
		return new File(ReceiptTest.class.getResource("/" + name).toURI());
	}

	/**
	 * Parses the XML text to a DOM and hands it to the format's parseTicket.
	 */
	static Receipt readBack(TicketFormat format, String xml) throws Exception {
		return format.parseTicket(XmlHelper.newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
	}

	@Test
	void bottleChequeIsReadAndWrittenBack() throws Exception {
		File file = resource("bottle.xml");
		int kind = Receipt.detectKindFromFile(file);
		assertEquals(1, kind);
		TicketFormat format = TicketFormatRegistry.forType(kind);
		Receipt receipt = format.readTicket(file);

		assertEquals("7701234567", receipt.getInn());
		assertEquals("770101001", receipt.getKpp());
		assertEquals("Москва, ул. Тверская, 1", receipt.getAddress());
		assertEquals("ООО Ромашка", receipt.getName());
		assertEquals("K-01", receipt.getCashboxId());
		assertEquals("12", receipt.getSequenceId());
		assertEquals("345", receipt.getTicketId());
		// The date stays as the raw string from the file, not a parsed value.
		assertEquals("0112261530", receipt.getRawDate());
		// getBottles is copied into a list so the items can be taken by index.
		List<BottleItem> bottles = new ArrayList<>(receipt.getBottles());
		assertEquals(2, bottles.size());
		assertEquals("499.90", bottles.get(0).getPrice());
		assertEquals("22N00001ABCDEF123456789012345678", bottles.get(0).getBarcode());
		assertEquals("4601234567890", bottles.get(0).getEan());
		assertEquals("0.7000", bottles.get(1).getVolume());
		assertEquals(1, receipt.ticketKind());
		// A serialized clone must print the same as the original, so every printed field survives
		// serialization.
		assertEquals(receipt.toString(), SerializationUtils.clone(receipt).toString());

		// Compact XML parsed back must give the same toString and name as the receipt it came
		// from.
		Receipt back = readBack(format, format.toXml(receipt, false));
		assertEquals(receipt.toString(), back.toString());
		assertEquals(receipt.getName(), back.getName());
	}

	@Test
	void nopdfChequeIsReadAndWrittenBack() throws Exception {
		File file = resource("nopdf.xml");
		int kind = Receipt.detectKindFromFile(file);
		assertEquals(2, kind);
		TicketFormat format = TicketFormatRegistry.forType(kind);
		Receipt receipt = format.readTicket(file);

		assertEquals("K-02", receipt.getCashboxId());
		assertEquals("7", receipt.getSequenceId());
		assertEquals("21", receipt.getTicketId());
		assertEquals(1, receipt.getNopdfs().size());
		NoPdfItem item = receipt.getNopdfs().get(0);
		assertEquals("515", item.getCode());
		assertEquals("Пиво светлое", item.getBname());
		assertEquals("4.5", item.getAlc());
		assertEquals("0.5000", item.getVolume());
		assertEquals("89.00", item.getPrice());
		assertEquals("4607654321098", item.getEan());
		assertEquals("3", item.getCount());
		assertEquals(2, receipt.ticketKind());
		assertEquals(receipt.toString(), SerializationUtils.clone(receipt).toString());

		String xml = format.toXml(receipt, false);
		Receipt back = readBack(format, xml);
		assertEquals(receipt.toString(), back.toString());
		assertEquals(receipt.getName(), back.getName());
		// Detection from a parsed document agrees with detection from the file.
		assertEquals(2, Receipt.detectKindFromDocument(
				XmlHelper.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))));
	}

	@Test
	void prettyXmlIsIndentedAndReadsBack() throws Exception {
		TicketFormat format = TicketFormatRegistry.forType(1);
		Receipt receipt = format.readTicket(resource("bottle.xml"));
		String xml = format.toXml(receipt, true);
		// Pretty output puts each Bottle on its own line, indented two spaces; compact output has
		// no line break at all.
		assertTrue(xml.contains(">\n  <Bottle "), xml);
		assertFalse(format.toXml(receipt, false).contains("\n"));
		assertEquals(receipt.toString(), readBack(format, xml).toString());
	}

	@Test
	void chequeWithBothKindsNeitherOrMalformedIsRejected() throws Exception {
		// The first cheque holds both item kinds, the second neither, and the third leaves Bottle
		// unclosed.
		String[] cheques = {
				"<Cheque inn=\"1\"><Bottle price=\"1\"/><nopdf price=\"2\"/></Cheque>",
				"<Cheque inn=\"1\"/>",
				"<Cheque inn=\"1\"><Bottle price=\"1\"></Cheque>"};
		for (int i = 0; i < cheques.length; i++) {
			File file = dir.resolve("cheque" + i + ".xml").toFile();
			Files.write(file.toPath(), cheques[i].getBytes(StandardCharsets.UTF_8));
			assertThrows(IllegalArgumentException.class, () -> Receipt.detectKindFromFile(file), cheques[i]);
		}
		// The last loop iteration wrote the malformed cheque to this file, which reading must also
		// reject.
		File malformed = dir.resolve("cheque2.xml").toFile();
		assertThrows(IllegalArgumentException.class, () -> TicketFormatRegistry.forType(1).readTicket(malformed));
		// A receipt with no items has no kind and throws.
		assertThrows(IllegalArgumentException.class, () -> new Receipt().ticketKind());
	}

	@Test
	void knownDocumentTypesIgnoreCase() {
		// Lookup ignores case, and null is simply unknown.
		assertTrue(DocumentTypes.isKnownType("WayBill"));
		assertTrue(DocumentTypes.isKnownType("replyrests"));
		assertFalse(DocumentTypes.isKnownType("Unknown"));
		assertFalse(DocumentTypes.isKnownType(null));
	}
}
