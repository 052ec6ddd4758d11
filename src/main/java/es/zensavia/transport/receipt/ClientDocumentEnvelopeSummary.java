/*
 * Holds the id, state, uuid and type of an outgoing document, the same fields as
 * ClientDocumentEnvelope minus content, response, digest, attempt and creation date.
 */
package es.zensavia.transport.receipt;

/**
 * Статус исходящего документа для обработки. Только то, что нужно по минимуму для обработки.
 */
public final class ClientDocumentEnvelopeSummary {
	private long id;
	/**
	 * Same integer state code as in ClientDocumentEnvelope; its values are not defined in this
	 * class.
	 */
	private int state;
	private String uuid;
	private String type;

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final int getState() {
		return state;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final String getUuid() {
		return uuid;
	}

	public final void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	@Override
	public final String toString() {
		return "Исходящий документ {" +
				"id=" + id +
				", state=" + state +
				", uuid=" + uuid +
				", type=" + type +
				'}';
	}
}
