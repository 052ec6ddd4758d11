/*
 * Holds the id, state, reply id and type of an incoming document, the light form of ServerEnvelope
 * without content, insert date or file id.
 */
package es.zensavia.transport.receipt;

/**
 * Входящий документ
 */
public final class IncomingDocSummary {
	private long id;
	private int state;
	private String replyId;
	private String type;

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final void setState(int state) {
		this.state = state;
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

	@Override
	public final String toString() {
		// The reply id is printed under the label uuid.
		return "Исходящий документ {" +
				"id=" + id +
				", state=" + state +
				", uuid=" + replyId +
				", type=" + type +
				'}';
	}
}
