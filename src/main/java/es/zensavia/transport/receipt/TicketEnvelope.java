/*
 * Holds one outgoing receipt: its serialized content, processing state, attempt count, server
 * response, digest, creation time and uuid. Unlike ClientDocumentEnvelope it has no type and
 * exposes content through a getter, while state, attempt, response and creation date can only be
 * set.
 */
package es.zensavia.transport.receipt;

import java.util.Date;

/**
 * Заполенный конверт-исходящий документ
 */
public final class TicketEnvelope {
	private long id;
	private byte[] content;
	private int state;
	private int attempt;
	private byte[] response;
	/**
	 * Stored as given; nothing here computes it or checks it against content.
	 */
	private byte[] digest;
	private Date createDate;
	private String uuid;

	public final byte[] getDigest() {
		return digest;
	}

	public final void setDigest(byte[] digest) {
		this.digest = digest;
	}

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final byte[] getContent() {
		return content;
	}

	public final void setContent(byte[] content) {
		this.content = content;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final void setAttempt(int attempt) {
		this.attempt = attempt;
	}

	public final void setResponse(byte[] response) {
		this.response = response;
	}

	public final void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public final String getUuid() {
		return uuid;
	}

	public final void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public final String toString() {
		// Byte arrays are concatenated directly, so the text shows their type and identity hash,
		// not their bytes.
		return "TicketEnvelope{" +
				"id=" + id +
				", content=" + content +
				", state=" + state +
				", attempt=" + attempt +
				", response=" + response +
				", digest=" + digest +
				", createDate=" + createDate +
				", uuid=" + uuid +
				'}';
	}
}
