package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.UUID;

/** Stand-in for an Easemob chat message: chat type, from, to, body and its ack flag. */
public class EMMessage implements Parcelable {
	public enum ChatType {
		Chat, GroupChat
	}

	private final String msgId;
	private final ChatType chatType;
	private final String from;
	private final String to;
	private final Serializable body;
	public boolean isAcked = false;

	public EMMessage(ChatType chatType, String from, String to, Serializable body) {
		this(UUID.randomUUID().toString(), chatType, from, to, body);
	}

	private EMMessage(String msgId, ChatType chatType, String from, String to, Serializable body) {
		this.msgId = msgId;
		this.chatType = chatType;
		this.from = from;
		this.to = to;
		this.body = body;
	}

	public String getMsgId() {
		return msgId;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public Object getBody() {
		return body;
	}

	@Override
	public String toString() {
		return "msg{from:" + from + ", to:" + to + ", body:" + body + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(msgId);
		out.writeString(chatType.name());
		out.writeString(from);
		out.writeString(to);
		out.writeSerializable(body);
		out.writeInt(isAcked ? 1 : 0);
	}

	public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {
		@Override
		public EMMessage createFromParcel(Parcel in) {
			EMMessage message = new EMMessage(in.readString(), ChatType.valueOf(in.readString()), in.readString(),
					in.readString(), in.readSerializable());
			message.isAcked = in.readInt() == 1;
			return message;
		}

		@Override
		public EMMessage[] newArray(int size) {
			return new EMMessage[size];
		}
	};
}
