/*
 * Carries one outgoing document with its payload, processing state, attempt count, server
 * response, digest, creation time, uuid and type. Content, response, attempt and creation date can
 * only be set here, while the other fields also have getters; ClientDocumentEnvelopeSummary
 * carries the same id, state, uuid and type without the byte payloads.
 */
package es.zensavia.transport.receipt;

import java.util.Date;

/**
 * Заполенный конверт-исходящий документ
 */
public final class ClientDocumentEnvelope {
	private long id;
	private byte[] content;
	private int state;
	private int attempt;
	private byte[] response;
	private byte[] digest;
	private Date createDate;
	private String uuid;
	private String type;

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

	public final int getState() {
		return state;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final void setAttempt(int attempt) {
		this.attempt = attempt;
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

	public final void setResponse(byte[] response) {
		this.response = response;
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final void setContent(byte[] content) {
		this.content = content;
	}

	@Override
	public final String toString() {
		// The byte arrays are concatenated as arrays, so the text shows their type and identity
		// hash rather than their contents.
		return "Исходящий документ {" +
				"id=" + id +
				", content=" + content +
				", state=" + state +
				", attempt=" + attempt +
				", response=" + response +
				", digest=" + digest +
				", createDate=" + createDate +
				", uuid=" + uuid +
				", type=" + type +
				'}';
	}
}
