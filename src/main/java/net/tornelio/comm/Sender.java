/*
 * Runs a loop that takes a batch of outgoing messages from an interface, wraps it in a Packet
 * stamped with the interface's next packet sequence number, serializes it and sends it to the
 * broadcast address.
 */
package net.tornelio.comm;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.logging.Logger;

import net.tornelio.Interface;
import net.tornelio.data.Message;
import net.tornelio.data.Packet;

public class Sender implements Runnable{
	private static Logger logger = Logger.getLogger(Sender.class.toString());
	private DatagramSocket socket;
	private boolean running = true;
	private Interface iface;
	InetSocketAddress broadcast;
	
	public Sender(Interface iface, InetSocketAddress broadcast){
		this.iface = iface;
		this.broadcast = broadcast;
		socket = iface.getSocket();
	}
	public void run(){
		byte[] buffer = null;
		while(running){
			ArrayList<Message> messages = iface.takeFromOutgoingMessages();
			Packet packet = new Packet(messages);
			packet.setSequenceNumber(iface.getAPacketSequenceNumber());
			try {
				// If serialization fails, nothing is sent for these messages.
				buffer = packet.getBytes();
			} catch (Exception e) {
				logger.warning("ERROR in Sender (1): "+e);
				// Skips straight to the next batch; the messages taken for this packet are not put
				// back in the queue.
				continue;
			}
			try {
				DatagramPacket dp = new DatagramPacket(buffer, buffer.length, broadcast);
				socket.send(dp);
				logger.info("Packet "+packet.getSequenceNumber()+" sent with "+buffer.length+" bytes containing "+messages.size()+" message(s) over interface "+iface.getLocalCAddress());
			} catch (Exception e) {
				// A send failure is only logged; the loop goes on with the next batch.
				logger.warning("ERROR in Sender (2): "+e);
			}
			
		}
	}
}
