/*
 * Holds one incoming document: raw bytes, state, insert time, reply id, type and file id.
 * xmlContent turns the bytes into XML text for parsing.
 */
package es.zensavia.transport.receipt;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Входящий документ
 */
public final class ServerEnvelope {
	private long id;
	private byte[] content;
	private int state;
	private Date insertDate;
	private String replyId;
	private String type;
	private String fileId;

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final void setContent(byte[] content) {
		this.content = content;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}

	public final String getReplyId() {
		return replyId;
	}

	public final void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public final String xmlContent() {
		// Requires content to be set; the bytes are always decoded as UTF-8, whatever encoding the
		// document declares.
		String xml = new String(content, StandardCharsets.UTF_8);
		int idx = xml.indexOf('<');
		// Only a '<' after position 0 triggers trimming, so "xx<Doc/>" becomes "<Doc/>", text
		// starting with '<' is unchanged, and text with no '<' (index -1) is returned whole.
		if (idx > 0) {
			// отбрасываем всё, что стоит перед началом XML
			xml = xml.substring(idx);
		}
		return xml;
	}

	@Override
	public final String toString() {
		return "ServerDocumentEnvelope{" +
				"id=" + id +
				", content=" + content +
				", state=" + state +
				", insertDate=" + insertDate +
				", replyId=" + replyId +
				", type=" + type +
				", fileId=" + fileId +
				'}';
	}
}
