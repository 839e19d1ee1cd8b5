package net.tornelio;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import net.tornelio.comm.Receiver;
import net.tornelio.comm.Sender;
import net.tornelio.constants.MessageTypes;
import net.tornelio.constants.TlvTypes;
import net.tornelio.constants.Values;
import net.tornelio.data.AddressBlock;
import net.tornelio.data.Message;
import net.tornelio.data.ParsedPacket;
import net.tornelio.data.Tlv;
import net.tornelio.data.TlvBlock;
import net.tornelio.repository.neighbourhood.LinkSet;
import net.tornelio.repository.neighbourhood.LinkTuple;
import net.tornelio.repository.neighbourhood.MprSelectorSet;
import net.tornelio.repository.neighbourhood.MprSet;
import net.tornelio.repository.neighbourhood.NaaSet;
import net.tornelio.repository.neighbourhood.SymmetricNeighbourSet;
import net.tornelio.repository.neighbourhood.TwoHopSet;
import net.tornelio.repository.processforward.ReceivedSet;
import net.tornelio.repository.topology.AdvertisedNeighbourSet;
import net.tornelio.repository.topology.AnsnHistorySet;
import net.tornelio.repository.topology.AttachedNetworkSet;
import net.tornelio.repository.topology.RoutingSet;
import net.tornelio.repository.topology.TopologySet;
import net.tornelio.utils.Mantissa;

/**
 * One local network interface: owns the socket, the outgoing and parsed-packet queues, the MPR set
 * and the received set, and builds HELLO and TC messages for it.
 */
public class Interface {
	private static Logger logger = Logger.getLogger(Interface.class.toString());
	private int packetSequenceNumber = 0;
	
	private DatagramSocket socket;
	private CidrAddress localCAddress;
	private InetAddress broadcastAddress;
	
	private ReceivedSet receivedSet;
	
	private Sender sender;
	private Receiver receiver;
	
	private MprSet mprSet;
	
	private ArrayBlockingQueue<Message> outgoingMessages;
	private ArrayBlockingQueue<ParsedPacket> parsedPackets;
	
	public Interface(final boolean multiple, CidrAddress localCAddress,
			                       InetAddress broadcastAddress, int port){
		this.localCAddress = localCAddress;
		this.broadcastAddress = broadcastAddress;
				
		// With multiple interfaces the socket is bound to this interface's address so each one
		// receives separately; otherwise it listens on all local addresses.
		try {
			if(multiple) {
				socket = new DatagramSocket(port, localCAddress.getAddress());
			} else {
				socket = new DatagramSocket(port);
			}
			// Broadcast must be enabled because the Sender sends to the broadcast address.
			socket.setBroadcast(true);
		} catch (SocketException e) {
			// Without its socket the interface can neither send nor receive: the node stops.
			logger.severe("ERROR (1) in Interface constructor: " + e);
			System.exit(1);
		} catch (SecurityException e) {
			logger.severe("ERROR (2) in Interface constructor: " + e);
			System.exit(1);
		}

		receivedSet = new ReceivedSet();

		mprSet = new MprSet(localCAddress);

		// Both queues hold at most 100 entries; offer drops a message silently when full.
		outgoingMessages = new ArrayBlockingQueue<Message>(100);
		parsedPackets = new ArrayBlockingQueue<ParsedPacket>(100);

		sender = new Sender(this, new InetSocketAddress(broadcastAddress, port));
		receiver = new Receiver(this);

		// Two threads: one blocks on the outgoing queue to send, the other reads the socket.
		Executor executor = Executors.newFixedThreadPool(2);
		executor.execute(sender);
		executor.execute(receiver);
	}

	/**
	 * Builds a HELLO with a hop limit of 1 so it reaches only direct neighbours, and queues it for
	 * the Sender.
	 */
	public void generateHello(){
		logger.info("Generating HELLO on interface " + localCAddress);

		//===== GENERATE LIB HEADER =====
		Message hello = new Message();
		hello.setType(MessageTypes.HELLOV2);
		hello.setSemantics(0);
		hello.setOriginatorAddress(Node.getNode().getOriginatorAddress());
		hello.setHopLimit(1);
		hello.setHopCount(0);
		hello.setSequenceNumber(Node.getNode().getAMessageSequenceNumber());
		//===== END =======

		//===== GENERATE LIB MESSAGE TLV BLOCK =====
		TlvBlock messageTlvBlock = new TlvBlock();
			//1. VALIDITY_TIME TLV
			Tlv validityTime = new Tlv(TlvTypes.VALIDITY_TIME);
			validityTime.setSemantics(4);
			validityTime.setValue(Mantissa.encode(Values.L_HOLD_TIME.byteValue()));
			messageTlvBlock.add(validityTime);

			//2. INTERVAL_TIME TLV
			Tlv intervalTime = new Tlv(TlvTypes.INTERVAL_TIME);
			intervalTime.setSemantics(4);
			intervalTime.setValue(Mantissa.encode(Values.HELLO_INTERVAL.byteValue()));
			messageTlvBlock.add(intervalTime);

			//3. WILLINGNESS TLV - not added if WILL_DEFAULT
			if(!Node.getNode().getWillingness().equals(Values.WILL_DEFAULT)) {
				Tlv willingnessTlv = new Tlv(TlvTypes.WILLINGNESS);
				willingnessTlv.setSemantics(4);
				willingnessTlv.setValue(Node.getNode().getWillingness());
				messageTlvBlock.add(willingnessTlv);
			}
		hello.setMessageTlvBlock(messageTlvBlock);
		//===== END =======

		//===== GENERATE LIB ADDRESS BLOCK 1 =====
		//Gather the addresses from the interfaces of the Node
		ArrayList<Interface> allInterfaces = Node.getNode().getInterfaces();
		ArrayList<CidrAddress> allCidrAddresss = new ArrayList<CidrAddress>();
		for(Interface iface : allInterfaces){
			allCidrAddresss.add(iface.getLocalCAddress());
		}

		TlvBlock libTlvBlock = new TlvBlock();
		//If we have more than one interface
		if(allCidrAddresss.size() > 1){
			Tlv otherIf = new Tlv(TlvTypes.OTHER_IF);
			// No value: the TLV only marks the other interfaces' addresses.
			otherIf.setSemantics(1);
			otherIf.setIndexStart(1);
			// With 3 interfaces the TLV covers indices 1 to 2, the two other interfaces.
			otherIf.setIndexStop(allCidrAddresss.size() - 1);
			libTlvBlock.add(otherIf);

			//The OTHER_IF TLV covers the entries from index 1 on, so the
			//local address has to be the first entry.
			allCidrAddresss.remove(localCAddress);
			allCidrAddresss.add(0, localCAddress);
		}

		AddressBlock libAddressBlock = new AddressBlock();
		for(CidrAddress libCAddress : allCidrAddresss){
			libAddressBlock.add(libCAddress.getAddress());
		}
		hello.addAddressBlock(libAddressBlock);

		//TODO: 2. PREFIXLENGTH TLV
		for(CidrAddress cidrAddress : allCidrAddresss){
			//Addresses whose prefix is shorter than the full address would need a prefix TLV
			if(cidrAddress.getAddress().getAddress().length != (cidrAddress.getPrefixLength()/8)) {
				logger.finest("TODO: make prefix TLV");
			}
		}
		hello.addTlvBlock(libTlvBlock);
		//===== END =======

		//===== GENERATE LIB ADDRESS BLOCK 2 =====
		//Get the LinkSet
		LinkSet linkSet = LinkSet.getLinkSet();

		//Test if the localCAddress is present in the set
		if(linkSet.contains(localCAddress)){
			//We want to store every addresses link status RE advertised interface.
			//First we gather them.
			ArrayList<CidrAddress> heard = new ArrayList<CidrAddress>();
			ArrayList<CidrAddress> symmetric = new ArrayList<CidrAddress>();
			ArrayList<CidrAddress> lost = new ArrayList<CidrAddress>();

			// Addresses are placed symmetric first, then heard, then lost, and the TLV index
			// ranges below rely on that order.
			ArrayList<LinkTuple> linkTuples = linkSet.getTuples(localCAddress);
			for(LinkTuple linkTuple : linkTuples){
				Values linkStatus = linkTuple.getStatus();
				if(linkStatus.equals(Values.HEARD)){
					heard.add(linkTuple.getNeighbourCAddress());
				}else if(linkStatus.equals(Values.SYMMETRIC)) {
					symmetric.add(linkTuple.getNeighbourCAddress());
				}else if(linkStatus.equals(Values.LOST)) {
					lost.add(linkTuple.getNeighbourCAddress());
				}
			}

			//We make an address block concerning the addresses and tlv's concerning
			//what LinkCode belongs to those addresses.
			AddressBlock addressBlock = new AddressBlock();
			TlvBlock tlvBlock = new TlvBlock();

			//Run through the symmetric addresses
			if(!symmetric.isEmpty()){
				logger.fine("- Making SYMMETRIC tlv concerning " + symmetric.size() + " links");
				Tlv lStatus = new Tlv(TlvTypes.LINK_STATUS);
				lStatus.setValue(Values.SYMMETRIC);
				// One address gets a single-index TLV; when every link is symmetric a TLV with no
				// indices covers the whole block; otherwise a start and stop range is given.
				if(symmetric.size() == 1){
					lStatus.setSemantics(8);
					lStatus.setIndexStart(0);
				}else if(heard.isEmpty() && lost.isEmpty()){
					lStatus.setSemantics(4);
				}else{
					lStatus.setIndexStart(0);
					// With 3 symmetric links the range is indices 0 to 2.
					lStatus.setIndexStop(symmetric.size() - 1);
				}

				for (CidrAddress symmetricAddress : symmetric) {
					addressBlock.add(symmetricAddress.getAddress());

				}
				tlvBlock.add(lStatus);

				// MPR TLVs are built only for symmetric neighbours, because MPRs are chosen from
				// among them.
				ArrayList<InetAddress> mprs = mprSet.getAddresses();
				if(mprs.size()!=0){
					int start = -1;
					int counter = 0;
					// One TLV per run of MPRs; the pass one past the end closes a run at the end.
					for(int i = 0; i <= symmetric.size(); i++){
						if(i < symmetric.size() && mprs.contains(symmetric.get(i).getAddress())){
							if(start == -1)
								start = i;
							counter++;
						}else if(start != -1){
							//we have the start and stop index, and make mpr tlv
							Tlv mprTlv = new Tlv(TlvTypes.MPR);
							mprTlv.setIndexStart(start);
							if(counter == 1) {
								mprTlv.setSemantics(9);
							}else{
								mprTlv.setSemantics(1);
								mprTlv.setIndexStop(start+counter-1);
							}
							tlvBlock.add(mprTlv);
							//reset
							start = -1;
							counter = 0;
						}
					}
				}
			}

			//Run through the heard addresses
			if(!heard.isEmpty()){
				logger.fine("- Making HEARD tlv concerning " + heard.size() + " links");
				Tlv lStatus = new Tlv(TlvTypes.LINK_STATUS);
				lStatus.setValue(Values.HEARD);
				if(heard.size() == 1){
					lStatus.setSemantics(8);
					// Heard addresses start right after the symmetric ones: with 2 symmetric and 3
					// heard the range is 2 to 4.
					lStatus.setIndexStart(symmetric.size());
				}else if(symmetric.isEmpty() && lost.isEmpty()){
					lStatus.setSemantics(4);
				}else{
					lStatus.setIndexStart(symmetric.size());
					lStatus.setIndexStop(symmetric.size() + heard.size()-1);
				}

				for (CidrAddress heardAddress : heard) {
					addressBlock.add(heardAddress.getAddress());
				}
				tlvBlock.add(lStatus);
			}
			//Run through the lost addresses
			if(!lost.isEmpty()){
				logger.fine("- Making LOST tlv concerning " + lost.size() + " links");
				Tlv lStatus = new Tlv(TlvTypes.LINK_STATUS);
				lStatus.setValue(Values.LOST);
				if(lost.size() == 1){
					lStatus.setSemantics(8);
					// Lost addresses follow both earlier groups: with 2 symmetric and 3 heard the
					// first lost index is 5.
					lStatus.setIndexStart(symmetric.size() + heard.size());
				}else if(symmetric.isEmpty() && heard.isEmpty()){
					lStatus.setSemantics(4);
				}else{
					lStatus.setSemantics(0);
					lStatus.setIndexStart(symmetric.size() + heard.size());
					lStatus.setIndexStop(symmetric.size() + heard.size() + lost.size() - 1);
				}

				for (CidrAddress lostCAddress : lost) {
					addressBlock.add(lostCAddress.getAddress());
				}
				tlvBlock.add(lStatus);
			}
			hello.addAddressBlock(addressBlock);
			hello.addTlvBlock(tlvBlock);	
			} else {
				logger.fine("No links in LinkSet");
			}
			//===== END =======

			//Put the lib on the outgoingMessage queue for Sender to pick up.
			try{
				// offer returns false instead of throwing when the queue is full, so a dropped
				// message is not logged.
				outgoingMessages.offer(hello);
			}catch(Exception e) {
				logger.warning("ERROR in generateHello: " + e);
			}
		}

	/**
	 * Builds a TC with a hop limit of 255 so MPR flooding can carry it through the network.
	 */
	public void generateTc() {
		logger.info("Generating TC on interface " + localCAddress);

		//===== GENERATE LIB HEADER =====
		Message tc = new Message();
		tc.setType(MessageTypes.TCV2);
		tc.setSemantics(0);
		tc.setOriginatorAddress(Node.getNode().getOriginatorAddress());
		tc.setHopLimit(255);
		tc.setHopCount(0);
		tc.setSequenceNumber(Node.getNode().getAMessageSequenceNumber());
		//===== END =======

		//===== GENERATE LIB MESSAGE TLV BLOCK =====
		TlvBlock messageTlvBlock = new TlvBlock();
			//1. VALIDITY_TIME TLV
			Tlv vTime = new Tlv(TlvTypes.VALIDITY_TIME);
			vTime.setSemantics(4);
			// Validity is three TC intervals, so a neighbour survives two lost TC messages before
			// it expires.
			vTime.setValue(Mantissa.encode(Values.TC_INTERVAL.byteValue() * 3));
			messageTlvBlock.add(vTime);

			//2. INTERVAL_TIME TLV
			Tlv intervalTime = new Tlv(TlvTypes.INTERVAL_TIME);
			intervalTime.setSemantics(4);
			intervalTime.setValue(Mantissa.encode(Values.TC_INTERVAL.byteValue()));
			messageTlvBlock.add(intervalTime);

			//3. CONTENT_SEQ_NO TLV
			Tlv contentSeqTlv = new Tlv(TlvTypes.CONTENT_SEQ_NO);
			contentSeqTlv.setSemantics(4);
			// The ANSN is cut down to one byte, matching the receiver, which reads a one-byte
			// CONTENT_SEQ_NO.
			contentSeqTlv.setValue((byte)AdvertisedNeighbourSet.getAdvertisedNeighbourSet().getAnsn());
			messageTlvBlock.add(contentSeqTlv);

		tc.setMessageTlvBlock(messageTlvBlock);
		//===== END =======

		//===== GENERATE LIB ADDRESS BLOCK 1 =====
		//Gather the addresses from the interfaces of the Node
		ArrayList<Interface> allInterfaces = Node.getNode().getInterfaces();
		AddressBlock libAddressBlock = new AddressBlock();
		for(Interface iface : allInterfaces){
			libAddressBlock.add(iface.getLocalCAddress().getAddress());
		}
		tc.addAddressBlock(libAddressBlock);
		TlvBlock libTlvBlock = new TlvBlock();
		//TODO: Add TLVs for this address block
		tc.addTlvBlock(libTlvBlock);

		//Take the set of advertisedNeighbours and put them in an address block
		ArrayList<InetAddress> advertisedNeighbours = AdvertisedNeighbourSet.getAdvertisedNeighbourSet().getAddresses();
		if(!advertisedNeighbours.isEmpty()) {
			logger.fine("The following neighbours are advertised:");
			AddressBlock advertisedNeighboursBlock = new AddressBlock();
			for (InetAddress address : advertisedNeighbours) {
				logger.fine(address.toString());
				advertisedNeighboursBlock.add(address);
			}
			tc.addAddressBlock(advertisedNeighboursBlock);
			//TODO: Add TLVs for this address block
			tc.addTlvBlock(new TlvBlock());
		}

		//Get announced gateways as well
		ArrayList<InetAddress> gateways = Node.getNode().getGateways();
		if(!gateways.isEmpty()) {
			logger.fine("The following gateways are announced:");
			AddressBlock gatewayAddressBlock = new AddressBlock();
			for(InetAddress gateway : gateways) {
				logger.fine(gateway.toString());
				gatewayAddressBlock.add(gateway);
			}
			Tlv gatewayTlv = new Tlv(TlvTypes.GATEWAY);
			// One GATEWAY TLV with no indices is used to mark every address in the gateway block.
			gatewayTlv.setSemantics(5);
			TlvBlock gatewayTlvBlock = new TlvBlock();
			gatewayTlvBlock.add(gatewayTlv);

			tc.addAddressBlock(gatewayAddressBlock);
			tc.addTlvBlock(gatewayTlvBlock);
		}
		
		//===== END =======

		//Send to Sender
		try{
			outgoingMessages.offer(tc);
		}catch(Exception e){
			logger.warning("ERROR in Interface.generateTc(): " + e);
		}

	}

	public CidrAddress getLocalCAddress() {
		return localCAddress;
	}

	/**
	 * Blocks until one message is available, then drains more so a single packet can carry several
	 * messages.
	 */
	public ArrayList<Message> takeFromOutgoingMessages() {
		ArrayList<Message> messages = new ArrayList<Message>();
		try {
			messages.add(outgoingMessages.take());
			// size() drops as messages are taken while i rises, so not every queued message is
			// drained in one call.
			for (int i = 0; i < outgoingMessages.size(); i++) {
				messages.add(outgoingMessages.take());
			}
		} catch (InterruptedException e) {
			logger.warning("ERROR in takeFromOutgoingMessages: " + e);
		}
		return messages;
	}	

	public void populateMprSet() {
		mprSet.populate();
	}

	public ArrayList<InetAddress> getMprs() {
		return mprSet.getAddresses();
	}

	public void offerToOutgoingMessages(Message message) {
		outgoingMessages.offer(message);
	}

	public void offerToParsedPackets(ParsedPacket parsedPacket) {
		parsedPackets.offer(parsedPacket);
	}

	/**
	 * Returns the current value, then advances it; after 65535 it wraps to 0.
	 */
	public int getAPacketSequenceNumber() {
		if (packetSequenceNumber < 65535) {
			packetSequenceNumber ++;
			return packetSequenceNumber - 1;
		} else {
			packetSequenceNumber = 0;
			return 65535;
		}
	}

	public void purgeReceivedSet() {
		receivedSet.purge();
	}

	public DatagramSocket getSocket(){
		return socket;
	}

	public InetAddress getBroadcastAddress(){
		return broadcastAddress;
	}

	/**
	 * Processes at most one parsed packet per call, so the caller must call it repeatedly.
	 */
	public void processParsedPackets() {

		if (!parsedPackets.isEmpty()) {
			ParsedPacket parsedPacket = null;
			try {
				parsedPacket = parsedPackets.take();
			} catch (Exception e) {
				logger.warning(e.toString());
			}

			logger.info("Populating repositories");
			ArrayList<Message> messages = parsedPacket.getMessages();
			// The sender is treated as a full-length prefix address.
			CidrAddress sendingCAddress = new CidrAddress(parsedPacket.getSendingAddress());

			for (Message message : messages) {

				//Populate validityTime
				long validityTime = -1;
				//Populate intervalTime
				long intervalTime = -1;
				//Populate ANSN (tc only)
				int ansn = -1;
				//Populate willingness (hello only)
				Values willingness = Values.WILL_DEFAULT;

				//====== 1. MESSAGE TLV BLOCK =====
				for (Tlv tlv : message.getMessageTlvs()) {
					// Only one-byte values are read; any other length leaves the default of -1.
					if (tlv.getType().equals(TlvTypes.VALIDITY_TIME) && tlv.getValue().length == 1) {
						validityTime = Mantissa.decode(tlv.getValue()[0]);
					} else if (tlv.getType().equals(TlvTypes.INTERVAL_TIME) && tlv.getValue().length == 1) {
						intervalTime = Mantissa.decode(tlv.getValue()[0]);
					} else if (tlv.getType().equals(TlvTypes.CONTENT_SEQ_NO) && tlv.getValue().length == 1) {
						// Read unsigned, as the one-byte ANSN goes up to 255.
						ansn = tlv.getValue()[0] & 0xFF;
					} else if (tlv.getType().equals(TlvTypes.WILLINGNESS) && tlv.getValue().length == 1) {
						for (Values value : Values.values()) {
							if (value.byteValue() == tlv.getValue()[0]) {
								willingness = value;
								break;
							}
						}
					}
				}
				//===== END =======

				boolean changeInSets = false;
				ArrayList<AddressBlock> addressBlocks = message.getAddressBlocks();
				ArrayList<TlvBlock> tlvBlocks = message.getTlvBlocks();

				ArrayList<CidrAddress> libCAddresses = null;
				//====== 2. ADDRESS AND TLV BLOCK COMBINATIONS ======
				int blockCount = Math.min(addressBlocks.size(), tlvBlocks.size());
				for (int i = 0; i < blockCount; i++) {
					ArrayList<CidrAddress> cidrAddresses = new ArrayList<CidrAddress>();
					for(InetAddress inetAddress : addressBlocks.get(i).getAddresses()) {
						cidrAddresses.add(new CidrAddress(inetAddress));
					}	
					//Evaluate address block and tlv block to see which function(s) should process them
					//1. PREFIXLENGTH TLV
					for (Tlv tlv : tlvBlocks.get(i).getTlvs()) {
						if (tlv.getType().equals(TlvTypes.PREFIX_LENGTH)){
							if(i >= tlv.getIndexStart() && i < tlv.getIndexStop()) {
								logger.warning("TODO: Interface.processParsedPackets: prefix found, must be saved");
							}
						}
					}

					// Block 0 is the sender's own interface list; later blocks use it as
					// libCAddresses, so it has to be handled first.
					if (i == 0) {
						//First address block holds the addresses of the sending node
						//=== ATOMIC 1 : POPULATE LINKSET ===
						libCAddresses = cidrAddresses;
						if (message.getType().equals(MessageTypes.HELLOV2)) {
							if(LinkSet.getLinkSet().addTuple(localCAddress, sendingCAddress, validityTime)){
							}
						}	
						//=== END =======
						//Populate the NAA set
						changeInSets = true;
						NaaSet.getNaaSet().populate(intervalTime, cidrAddresses);
					} else if (message.getType().equals(MessageTypes.HELLOV2)) {
						//==== ATOMIC 2 : POPULATE LINKSET ===
						LinkSet.getLinkSet().updateTuple(localCAddress, sendingCAddress, validityTime, intervalTime,
								willingness, cidrAddresses, tlvBlocks.get(i).getTlvs());
						//=== END =======

						//=== ATOMIC 3 : POPULATE SYMMETRICNEIGHBOURSET ===
						SymmetricNeighbourSet.getSymmetricNeighbourSet().populate(localCAddress, libCAddresses, cidrAddresses, tlvBlocks.get(i).getTlvs(), validityTime);
						//=== END =======

						//=== ATOMIC 4 : POPULATE TWO-HOP SET ===
						if(TwoHopSet.getTwoHopSet().populate(localCAddress, sendingCAddress, validityTime, cidrAddresses, tlvBlocks.get(i).getTlvs())) {
						}
						//=== END =======

						//=== ATOMIC 5: POPULATE MPR SELECTOR SET ===
						changeInSets = true;
						if(MprSelectorSet.getMprSelectorSet().populate(localCAddress, libCAddresses, cidrAddresses, tlvBlocks.get(i).getTlvs(), validityTime)) {
							Node.getNode().populateDerivedSets();
						}
						//=== END =======
					} else if (message.getType().equals(MessageTypes.TCV2)) {
						//=== ATOMIC 6: POPULATE ANSNHISTORY SET AND UPDATE TOPOLOGY SET ===
						if(AnsnHistorySet.getAnsnHistorySet().populate(message.getOriginatorAddress() , ansn, validityTime)) {
							//Update Topology set
							if(TopologySet.getTopologySet().update(libCAddresses, addressBlocks.get(i).getAddresses(), tlvBlocks.get(i).getTlvs(), validityTime, ansn)) {
								changeInSets = true;
							}
							//=== END =======
							//AttachedNetworkSet
							AttachedNetworkSet.getAttachedNetworkSet().populate(libCAddresses, cidrAddresses, tlvBlocks.get(i).getTlvs(), ansn, validityTime); 
						}
					}

					//=== MPR FLOODING ===
					if (message.getHopLimit() > 0 && !message.getType().equals(MessageTypes.HELLOV2) &&
							LinkSet.getLinkSet().contains(localCAddress, sendingCAddress, Values.SYMMETRIC)) {
						//Then forward the message
						if (receivedSet.contains(message.getType(), message.getOriginatorAddress(), message.getSequenceNumber())) {
							logger.fine("    - Message already received, will not forward..");
						} else {
							//Add message to receivedset with type, originator address and seqnr
							receivedSet.addTuple(message.getType(), message.getOriginatorAddress(), message.getSequenceNumber(), System.nanoTime() + 10000000000L);
							Node.getNode().forwardMessage(sendingCAddress.getAddress(), message);
						}

					}
					//=== END =======
				}

				//====== 3. OTHER ACTIONS ======
				if (changeInSets) {
					//Recalculate the MPR set of every interface
					for(Interface networkInterface : Node.getNode().getInterfaces()) {
						networkInterface.populateMprSet();
					}

					RoutingSet.getRoutingSet().calculate();
				}
				logger.info("---------------------------");
			}
		}
	}
}
