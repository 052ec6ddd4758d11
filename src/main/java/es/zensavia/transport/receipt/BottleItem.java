/*
 * Holds one alcohol bottle line of a receipt as four unparsed strings copied straight from XML
 * attributes; it defines no equals or hashCode, so sets compare instances by identity.
 */
package es.zensavia.transport.receipt;

import java.io.Serializable;

/**
 * Спиртосодержащий товар
 */
public final class BottleItem implements Serializable {
	private String barcode;
	private String price;
	private String ean;
	private String volume;

	public final String getBarcode() {
		return barcode;
	}

	public final void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public final String getPrice() {
		return price;
	}

	public final void setPrice(String price) {
		this.price = price;
	}

	public final String getEan() {
		return ean;
	}

	public final void setEan(String ean) {
		this.ean = ean;
	}

	public final String getVolume() {
		return volume;
	}

	public final void setVolume(String volume) {
		this.volume = volume;
	}

	@Override
	public final String toString() {
		return "Bottle {" +
				"barcode=" + barcode +
				", price=" + price +
				", ean=" + ean +
				", volume=" + volume +
				'}';
	}
}
