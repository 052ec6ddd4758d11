package es.zensavia.transport.receipt;

import java.util.HashMap;
import java.util.Map;

/**
 * Фабрика чеков для обработки различных вариантов чеков
 */
public final class TicketFormatRegistry {
	/**
	 * Keys are the kind codes returned by Receipt.detectKindFromDocument and ticketKind. Each
	 * format is one shared instance.
	 */
	private static Map<Integer, TicketFormat> FORMATS = new HashMap<>();

	static {
		FORMATS.put(1, new BottleFormat());
		FORMATS.put(2, new NoPdfFormat());
	}

	/**
	 * Выбираем правильный формат чека для чтения/записи
	 *
	 * @param ticketType вид/формат чека
	 * @return интерфейс чтения/записи файлов чека в формате XML.
	 */
	public static TicketFormat forType(int ticketType) {
		// An unknown type returns null rather than throwing.
		return FORMATS.get(ticketType);
	}
}
