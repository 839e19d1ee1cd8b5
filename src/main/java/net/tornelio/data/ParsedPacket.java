/*
 * Result of parsing one received datagram: the messages it carried and the address it came from;
 * Receiver queues it on the interface.
 */
package net.tornelio.data;

import java.net.InetAddress;
import java.util.ArrayList;

public class ParsedPacket extends Message{
	private InetAddress sendingAddress;
	private ArrayList<Message> messages;
	
	public ParsedPacket(ArrayList<Message> messages, InetAddress sendingAddress){
		this.messages = messages;
		this.sendingAddress = sendingAddress;
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	public InetAddress getSendingAddress() {
		return sendingAddress;
	}
	
}
