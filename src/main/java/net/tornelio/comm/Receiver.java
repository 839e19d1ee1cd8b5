/*
 * Reads UDP datagrams from an interface's socket in a loop. Datagrams sent from the interface's
 * own local address are dropped, as are those whose source address length differs from the node's
 * configured length. Each remaining datagram goes to PacketParser, and the result is queued on the
 * interface with offerToParsedPackets.
 */
package net.tornelio.comm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.text.ParseException;
import java.util.logging.Logger;

import net.tornelio.Interface;
import net.tornelio.Node;
import net.tornelio.PacketParser;
import net.tornelio.data.ParsedPacket;

public class Receiver implements Runnable {
	private static Logger logger = Logger.getLogger(Receiver.class.toString());
	private DatagramSocket socket;
	private volatile boolean running = true;
	private Interface iface;
	
	public Receiver(Interface iface){
		this.iface = iface;
		socket = iface.getSocket();
	}
	
	/**
	 * Only clears the flag: a thread blocked in receive keeps waiting until a datagram arrives or
	 * the socket throws, and only then does the loop end.
	 */
	public void halt(){
		running = false;
	}
	
	public void run(){
		while(running){
			byte[] buffer = new byte[65507];
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(dp);

				if(!dp.getAddress().equals(iface.getLocalCAddress().getAddress())){
					logger.info("Packet received on interface "+iface.getLocalCAddress()+" from "+dp.getAddress());
					try{
						if (dp.getAddress().getAddress().length != Node.getNode().getIpVersion())
							throw new ParseException("Incoming packet uses different IP version.", 0);
						ParsedPacket parsedPacket = PacketParser.getPacketParser().parsePacket(dp, iface);
						iface.offerToParsedPackets(parsedPacket);
					} catch(ParseException e){
						logger.warning("Rest of the packet dumped due to "+e);
					}
				}
			} catch (IOException e) {
				logger.warning(e.toString());
			}
		}
	}
}
