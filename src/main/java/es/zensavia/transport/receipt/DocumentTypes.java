/*
 * Tells whether a document type name belongs to a fixed list of known incoming types.
 */
package es.zensavia.transport.receipt;

/**
 * Известные типы входящих документов
 */
public final class DocumentTypes {
	private static String[] KNOWN_TYPES = new String[]{
			// 0-7 праймари
			"WayBill", "WayBillAct", "WayBillTicket", "FormBRegInfo", "Ticket", "ActInventory", "ActChargeOn", "InventoryRegInfo",
			"ActWriteOff",
			// 9-15 QUERY
			"QueryPartner", "QueryAP", "QuerySP", "QuerySSP", "QueryFormA", "QueryFormB", "QueryRests",
			// reply
			"ReplyPartner", "ReplyAP", "ReplySP", "ReplySSP", "ReplyFormA", "ReplyFormB", "ReplyRests",
			"Trace", "TraceAnswer"};

	public static boolean isKnownType(String docType) {
		for (String knownType : KNOWN_TYPES) {
			// Matching ignores case, so "waybill" counts as "WayBill", and a null docType matches
			// nothing and gives false.
			if (knownType.equalsIgnoreCase(docType)) {
				return true;
			}
		}
		return false;
	}
}
