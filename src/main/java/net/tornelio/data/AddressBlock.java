/*
 * Encodes a list of same-length addresses compactly. calculate finds the leading bytes (head) and
 * trailing bytes (tail) shared by every address, and getBytes writes them once, followed by only
 * the differing middle bytes of each address. Addresses are collected with add. getBytes reruns
 * calculate on each call, so the encoding follows the current list.
 */
package net.tornelio.data;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import net.tornelio.Node;

public class AddressBlock {
	private static Logger logger = Logger.getLogger(AddressBlock.class.toString());
	/**
	 * Upper bits hold the head length; bit 0 set means no tail field follows.
	 */
	private int headOctet;
	private byte[] head;
	/**
	 * Upper bits hold the tail length; bit 0 stays clear, so tail bytes follow.
	 */
	private int tailOctet;
	private byte[] tail;
	private int midLength;
	private byte[] mid;
	private ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
	
	public void add(InetAddress address){
		addresses.add(address);
	}
	
	public void calculate(){
		int ipVersion = Node.getNode().getIpVersion(); // address length in bytes
		InetAddress first = addresses.get(0);
		int headSplit = 0; // first byte index from the front where the addresses differ
		int tailSplit = first.getAddress().length -1; // first byte index from the back where the addresses differ
		byte bHead = first.getAddress()[headSplit];
		byte bTail = first.getAddress()[tailSplit];
		boolean foundHead = false;
		boolean foundTail = false;
		
		// A single address of the node's length skips the scan, leaves headSplit at 0 and
		// tailSplit at the last index, and is written whole as mid.
		if(addresses.size()==1){
			/** For single address */
		}else{
			/** For multiple addresses */
			// Where head and tail meet, every byte has been compared: equal addresses stop there too.
			while((foundTail == false || foundHead == false) && headSplit < tailSplit){
				for(int i = 1 ; i < addresses.size(); i++){
					if(foundHead == false){
						if( bHead != addresses.get(i).getAddress()[headSplit] ){
							foundHead = true;
							if(foundTail) break;
						}
					}
					if(foundTail == false){
						if( bTail != addresses.get(i).getAddress()[tailSplit] ){
							foundTail = true;
							if(foundHead) break;
						}
					}
				}
				if(foundHead == false) bHead = first.getAddress()[++headSplit]; // update bHead to next value in array
				if(foundTail == false) bTail = first.getAddress()[--tailSplit]; // update bTail to next value from the back
			}
		}
		
		if(headSplit == 0 && tailSplit == ipVersion-1){
			logger.finest("mid");
			headOctet = 1;
			midLength = ipVersion;
			mid = getMid(ipVersion*addresses.size(),0,ipVersion-1);	
		}else if( headSplit > 0 && tailSplit == ipVersion-1 ){
			logger.finest("head:mid");
			headOctet = headSplit << 1;
			headOctet++;
			head = new byte[headSplit];
			for(int i = 0; i < headSplit; i++){
				// get the head values from first address
				head[i] = first.getAddress()[i]; 
			}
			midLength = ipVersion - head.length;
			mid = getMid(midLength*addresses.size(),headSplit,ipVersion-1);	
		}else if( headSplit == 0 && tailSplit < ipVersion-1 ){
			logger.finest("mid:tail");
			headOctet = 0;
			tailOctet = ipVersion - tailSplit - 1;
			tailOctet = tailOctet << 1;
			tail = new byte[ipVersion - tailSplit - 1];
			for(int i = tailSplit+1, x = 0; i < ipVersion; i++, x++){
				tail[x] = first.getAddress()[i];
			}
			midLength = ipVersion - tail.length;
			mid = getMid(midLength*addresses.size(),0,tailSplit);
		}else{
			logger.finest("head:mid:tail");
			headOctet = headSplit << 1;
			head = new byte[headSplit];
			for(int i = 0; i < headSplit; i++){
				head[i] = first.getAddress()[i]; // get the head values from first address
			}
			tailOctet = ipVersion - tailSplit - 1;
			tailOctet = tailOctet << 1;
			tail = new byte[ipVersion - tailSplit - 1];
			for(int i = tailSplit+1, x = 0; i < ipVersion; i++, x++){
				tail[x] = first.getAddress()[i];
			}
			// Equal addresses end with headSplit past tailSplit, so head and tail cover every byte
			// and midLength is 0.
			midLength = ipVersion - head.length - tail.length;
			mid = getMid(midLength*addresses.size(),headSplit,tailSplit);
		}
	}
	
	public ArrayList<InetAddress> getAddresses(){
		return addresses;
	}
	/**
	 * For the example above: a count byte, the headOctet byte (4), 2 head bytes, the tailOctet
	 * byte (2), 1 tail byte and 2 mid bytes give 8 bytes: 2,4,10,0,2,5,1,2.
	 */
	public byte[] getBytes(){
		calculate();
		int size = 1 + 1; //number of addresses + head length and flags
		size += (headOctet>>1); // head length
		if((headOctet & 1) == 0){
			size += 1 + (tailOctet>>1);
		}
		if(midLength != 0)
			size += mid.length;
		byte[] bytes = new byte[size];
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		byteBuffer.put((byte) addresses.size());
		byteBuffer.put((byte) headOctet);
		if(headOctet>>1 != 0)
			byteBuffer.put(head);
		if((headOctet & 1) == 0){
			byteBuffer.put((byte) tailOctet);
			if((tailOctet & 1) == 0)
				byteBuffer.put(tail);
		}
		if(midLength != 0)
			byteBuffer.put(mid);
		if(byteBuffer.capacity() != byteBuffer.position())
			logger.severe("CAPACITY != POSITION");
		return bytes;
	}
	
	/**
	 * Copies bytes start through stop, inclusive, of every address one after another; length must
	 * equal the address count times (stop - start + 1).
	 */
	private byte[] getMid(int length, int start, int stop){
		byte[] bytes = new byte[length];
		int pointer = 0;
		for (Iterator<InetAddress> iterator = addresses.iterator(); iterator.hasNext(); ) {
			InetAddress address = iterator.next();
			byte[] addressBytes = address.getAddress();
			for(int i = start; i <= stop;i++){
				bytes[pointer++] = addressBytes[i];
			}
		}
		return bytes;
	}
}
