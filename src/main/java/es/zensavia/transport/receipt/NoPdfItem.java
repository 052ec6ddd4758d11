/*
 * Holds one nopdf line of a receipt: code, bname, volume, alc, price, ean and count, each kept as
 * the raw attribute string with no parsing or checks, so a count of "2" and an empty count are
 * both stored as given.
 */
package es.zensavia.transport.receipt;

import java.io.Serializable;

/**
 * Спиртосодержащий товар
 */
public final class NoPdfItem implements Serializable {
	private String code;
	private String bname;
	private String volume;
	private String alc;
	private String price;
	private String ean;
	/**
	 * Count stays text, so any arithmetic needs parsing by the caller, which must handle the empty
	 * string a missing attribute yields.
	 */
	private String count;

	@Override
	public final String toString() {
		// The label reads Bottle even for nopdf items.
		return "Bottle {" +
				"code=" + code +
                ", bname=" + bname +
                ", volume=" + volume +
                ", alc=" + alc +
                ", price=" + price +
                ", ean=" + ean +
                ", count=" + count +
				'}';
	}

	public final void setCode(String code) {
		this.code = code;
	}

	public final void setBname(String bname) {
		this.bname = bname;
	}

	public final void setVolume(String volume) {
		this.volume = volume;
	}

	public final void setAlc(String alc) {
		this.alc = alc;
	}

	public final void setPrice(String price) {
		this.price = price;
	}

	public final void setEan(String ean) {
		this.ean = ean;
	}

	public final void setCount(String count) {
		this.count = count;
	}

    public final String getCode() {
        return code;
    }

    public final String getBname() {
        return bname;
    }

    public final String getVolume() {
        return volume;
    }

    public final String getAlc() {
        return alc;
    }

    public final String getPrice() {
        return price;
    }

    public final String getEan() {
        return ean;
    }

    public final String getCount() {
        return count;
    }
}
