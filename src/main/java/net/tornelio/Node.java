package net.tornelio;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.tornelio.constants.Values;
import net.tornelio.data.Message;
import net.tornelio.repository.neighbourhood.LinkSet;
import net.tornelio.repository.neighbourhood.MprSelectorSet;
import net.tornelio.repository.neighbourhood.NaaSet;
import net.tornelio.repository.neighbourhood.SymmetricNeighbourSet;
import net.tornelio.repository.neighbourhood.TwoHopSet;
import net.tornelio.repository.processforward.ForwardedSet;
import net.tornelio.repository.processforward.ProcessedSet;
import net.tornelio.repository.processforward.RelaySet;
import net.tornelio.repository.topology.AdvertisedNeighbourSet;
import net.tornelio.repository.topology.AnsnHistorySet;
import net.tornelio.repository.topology.AttachedNetworkSet;
import net.tornelio.repository.topology.TopologySet;

/**
 * The singleton node class.
 *
 */
public final class Node {

    private static Logger logger = Logger.getLogger(Node.class.toString());
    private static Node ref; // The singleton instance
    private int port;
    private volatile boolean flagHello;
    private volatile boolean flagTc;
    private ArrayList<InetAddress> mprUnionSet;
    private int ipVersion;
    private Values willingness;
    private InetAddress originatorAddress;
    private ArrayList<Interface> interfaces;
    private ArrayList<InetAddress> gateways;
    private int messageSequenceNumber = 0;

    /**
     * Returns a reference to this node. If no node instance exist, create one.
     * @return the node
     */
    public static synchronized Node getNode() {
        // Any exception from the constructor ends the process with status 1, so a caller never
        // gets null back.
        if (ref == null) {
            try {
                ref = new Node();
            } catch (Exception e) {
                logger.severe(e.toString());
                System.exit(1);
            }
        }
        return ref;
    }

    /**
     * Prevents creation of a cloned instance of the node.
     * @return never returns
     * @throws CloneNotSupportedException always
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Private constructor
     */
    private Node() {

        /* Log the program name */
        logger.info("torneLio");

        /* Port number is fixed */
        port = 50000;

        /* Create saving places for temporary data*/
        mprUnionSet = new ArrayList<InetAddress>();

        /* Create saving place for the interfaces */
        interfaces = new ArrayList<Interface>();

        /* Create saving place for the gateway nodes */
        gateways = new ArrayList<InetAddress>();

        // The name must match exactly. Any other value, including other Windows versions, only
        // logs a warning and startup continues.
        if (!(System.getProperty("os.name").equals("Windows XP"))) {
            logger.warning("Please note that routing table management is currently not supported for "
                    + System.getProperty("os.name"));
        }

        // The three lists fill in config order; the i-th PREFIX and BROADCAST entries belong to
        // the i-th INTERFACE entry.
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Integer> prefixes = new ArrayList<Integer>();
        ArrayList<InetAddress> broadcastAddresses = new ArrayList<InetAddress>();

        /* Default to IPv4 */
        ipVersion = 4;

        try {

            // The file is found relative to the working directory. Keys must come in the order
            // read below: IPVERSION, WILLINGNESS, then any GATEWAY, INTERFACE, PREFIX and
            // BROADCAST entries. Each loop stops at the first token that is not its key.
            Scanner scanner = new Scanner(new File("config.txt"));

            /* Find IP version */
            if (scanner.hasNext("IPVERSION")) {
                // hasNext matches the keyword against the whole next token. findInLine then
                // consumes it, so the value is the token after it.
                scanner.findInLine("IPVERSION");
                ipVersion = scanner.nextInt();
                if (ipVersion != 4 && ipVersion != 6) {
                    logger.severe("IPVERSION must be 4 or 6, please check config.txt");
                    System.exit(1);
                }
            } else {
                logger.severe("IPVERSION missing in config.txt");
                System.exit(1);
            }

            /* Find willingness */
            if (scanner.hasNext("WILLINGNESS")) {
                scanner.findInLine("WILLINGNESS");
                String will = scanner.next();
                if (will.equals("NEVER")) {
                    willingness = Values.WILL_NEVER;
                } else if (will.equals("LOW")) {
                    willingness = Values.WILL_LOW;
                } else if (will.equals("DEFAULT")) {
                    willingness = Values.WILL_DEFAULT;
                } else if (will.equals("HIGH")) {
                    willingness = Values.WILL_HIGH;
                } else if (will.equals("ALWAYS")) {
                    willingness = Values.WILL_ALWAYS;
                } else {
                    // An unrecognised value falls back to the default, while a missing key stops
                    // the node.
                    willingness = Values.WILL_DEFAULT;
                    logger.warning("Willingess not recognised, using WILL_DEFAULT");
                }
            } else {
                logger.severe("WILLINGNESS missing in config.txt");
                System.exit(1);
            }

            /* Find gateways, if any */
            while (scanner.hasNext("GATEWAY")) {
                scanner.findInLine("GATEWAY");
                try {
                    // getByName may look up a host name here. An entry that cannot be resolved is
                    // dropped and startup continues.
                    gateways.add(InetAddress.getByName(scanner.next()));

                } catch (UnknownHostException e) {
                    logger.warning("Error in gateway address. The gateway will not be announced.");
                }
            }

            /* Find interfaces */
            while (scanner.hasNext("INTERFACE")) {
                scanner.findInLine("INTERFACE");
                names.add(scanner.next());
            }

            /* Find prefix */
            while (scanner.hasNext("PREFIX")) {
                scanner.findInLine("PREFIX");
                prefixes.add(scanner.nextInt());
            }

            /* Find broadcast address */
            while (scanner.hasNext("BROADCAST")) {
                scanner.findInLine("BROADCAST");
                try {
                    // Unlike a bad gateway, a bad broadcast address stops the node, because every
                    // interface takes its broadcast address from this list.
                    broadcastAddresses.add(InetAddress.getByName(scanner.next()));
                } catch (UnknownHostException e) {
                    logger.severe("Error in broadcast address, please check your config file.");
                    System.exit(1);
                }
            }
            scanner.close();

        } catch (FileNotFoundException e) {
            logger.severe("config.txt file not found.");
            System.exit(1);
        }

        /* Get the IP adresses for the wanted interfaces */
        try {
            for (int i = 0; i < names.size(); i++) {
                NetworkInterface ni = NetworkInterface.getByName(names.get(i));
                /* Check if the interfaces exists */
                if (ni == null) {
                    logger.severe("Cannot find the interface names " + names.get(i) + ", please check your config file");
                    System.exit(1);
                }
                Enumeration<InetAddress> ipAddresses = ni.getInetAddresses();
                while (ipAddresses.hasMoreElements()) {
                    InetAddress localAddress = ipAddresses.nextElement();

                    /* First local address of the first interface used as the main address of the node. */
                    if (originatorAddress == null) {
                        if (localAddress.getClass() == Inet4Address.class && ipVersion == 4) {
                            originatorAddress = localAddress;
                        }
                    }

                    if (localAddress.getClass() == Inet4Address.class && ipVersion == 4) {
                        logger.fine("- Using IPv4 address " + localAddress + " on " + ni.getDisplayName());
                        // Each IPv4 address of an interface becomes its own Interface. All of them
                        // share that entry's prefix, its broadcast address and the one port.
                        interfaces.add(new Interface(
                                names.size() != 1, // True if more than one interface is configured
                                new CidrAddress(localAddress, prefixes.get(i)),
                                broadcastAddresses.get(i),
                                port));
                    } else if (localAddress.getClass() == Inet6Address.class && ipVersion == 6) {
                        logger.finest("    TODOFound IPv6 address: " + localAddress);
                    }
                }
            }

        } catch (SocketException e) {
            logger.severe("SocketException in Node: " + e);
            System.exit(1);
        }

        /* Stop if no suitable interface is found */
        if (interfaces.isEmpty()) {
            logger.severe("Could not find a suitable interface, please check your config file.");
            System.exit(1);
        }

        logger.config("* Operating system: " + System.getProperty("os.name"));
        logger.config("* Port:        " + port);

        for (int i = 0; i < interfaces.size(); i++) {
            logger.config("* Interface:   " + interfaces.get(i).getLocalCAddress() 
                    + "     Broadcast: " + interfaces.get(i).getBroadcastAddress());
        }

        logger.config("* Originator address: " + originatorAddress);
        logger.config("* Willingness: " + willingness);

        if (!gateways.isEmpty()) {
            logger.config("* Gateways: " + gateways);
        }

        /* Create thread for sending Hello messages */
        ScheduledExecutorService service = Executors.newScheduledThreadPool(2);
        final Random random = new Random();
        Runnable hello = new Runnable() {

            @Override
            public void run() {
                flagHello = true;
            }
        };
        try {
            // A jitter of 0 to 499 ms is subtracted once, so the period stays fixed for the node's
            // lifetime. An interval of 2 would give a period between 1501 and 2000 ms.
            service.scheduleAtFixedRate(hello, 0, Values.HELLO_INTERVAL.byteValue() * 1000L - random.nextInt(500),
                    TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            logger.warning(e.toString());
        } catch (NullPointerException e) {
            logger.warning(e.toString());
        } catch (IllegalArgumentException e) {
            logger.warning(e.toString());
        }

        /* Create thread for sending TC messages*/
        Runnable tc = new Runnable() {

            @Override
            public void run() {
                /* Check if we have any advertised neighbours */
                if (!AdvertisedNeighbourSet.getAdvertisedNeighbourSet().getAddresses().isEmpty()
                        || !gateways.isEmpty()) {
                    flagTc = true;
                }
            }
        };
        try {
            service.scheduleAtFixedRate(tc, 0, Values.TC_INTERVAL.byteValue() * 1000L - random.nextInt(500),
                    TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            logger.warning(e.toString());
        } catch (NullPointerException e) {
            logger.warning(e.toString());
        } catch (IllegalArgumentException e) {
            logger.warning(e.toString());
        }

        /* Create thread for purging the repositories and handling messages */
        ScheduledExecutorService purgerService = Executors.newSingleThreadScheduledExecutor();
        Runnable purger = new Runnable() {

            @Override
            public void run() {
                /* Check and possibly remove old tuples */
                purgeRepositories();
                /* Generate hello message, fill it with info and send. */
                if (flagHello) {
                    // Reset the hello flag first, so that a set while generating is kept
                    flagHello = false;
                    for (Interface i : interfaces) {
                        i.generateHello();
                    }
                }
                /* Generate tc messages, fill them with info and send */
                if (flagTc) {
                    //Reset the tc flag first, so that a set while generating is kept
                    flagTc = false;
                    for (Interface i : interfaces) {
                        i.generateTc();
                    }
                }
                /* Process all parsed packages on all interface */
                for (Interface i : interfaces) {
                    i.processParsedPackets();
                }
            }
        };
        try {
            // An exception escaping run() cancels every later run of this task, which would stop
            // purging, sending and processing.
            purgerService.scheduleAtFixedRate(purger, 0, 500L, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            logger.warning(e.toString());
        } catch (NullPointerException e) {
            logger.warning(e.toString());
        } catch (IllegalArgumentException e) {
            logger.warning(e.toString());
        }
    }

    /**
     * Returns the union of the MPRs of all interfaces.
     * @return the MPR addresses
     */
    public ArrayList<InetAddress> getMprs() {
        // The same list is cleared and refilled on each call, so a list returned earlier changes
        // too. Copy it to keep it.
        mprUnionSet.clear();
        for (Interface i : interfaces) {
            ArrayList<InetAddress> mprs = i.getMprs();
            for (InetAddress ia : mprs) {
                if (!mprUnionSet.contains(ia)) {
                    mprUnionSet.add(ia);
                }
            }
        }
        return mprUnionSet;
    }

    public ArrayList<Interface> getInterfaces() {
        return interfaces;
    }

    /**
     * Purge all the sets.
     */
    private void purgeRepositories() {

        // Each purge has its own if, so all three always run. Joining them with || would skip the
        // later purges once one reports a change.
        boolean changeInSets = false;

        if (LinkSet.getLinkSet().purge()) {
            changeInSets = true;
        }
        if (SymmetricNeighbourSet.getSymmetricNeighbourSet().purge()) {
            changeInSets = true;
        }
        if (TwoHopSet.getTwoHopSet().purge()) {
            changeInSets = true;
        }
        // MPRs are recomputed only when a link, neighbour or two-hop purge reported a change.
        if (changeInSets) {
            for (Interface i : interfaces) {
                i.populateMprSet();
            }
        }
        // The relay and advertised neighbour sets derive from the MPR selectors, so they are
        // rebuilt only when that set changed.
        if (MprSelectorSet.getMprSelectorSet().purge()) {
            populateDerivedSets();
        }

        NaaSet.getNaaSet().purge();
        AnsnHistorySet.getAnsnHistorySet().purgeTime();
        AttachedNetworkSet.getAttachedNetworkSet().purge();
        TopologySet.getTopologySet().purge();
        ProcessedSet.getProcessedSet().purge();
        ForwardedSet.getForwardedSet().purge();
        for (Interface i : interfaces) {
            i.purgeReceivedSet();
        }
    }

    /**
     * Populate all derived sets.
     * The derived sets are the relay set and the advertised neighbour set.
     */
    public void populateDerivedSets() {
        // Clear and populate relay set.
        RelaySet.getRelaySet().clear();
        // The relay set holds the bare addresses of MPR selectors, without prefixes.
        // forwardMessage relays only for senders in it.
        ArrayList<CidrAddress> mprSelectorCAddresses = MprSelectorSet.getMprSelectorSet().getCAddresses();
        for (CidrAddress cAddress : mprSelectorCAddresses) {
            RelaySet.getRelaySet().add(cAddress.getAddress());
        }
        // Populate advertised neighbour set
        AdvertisedNeighbourSet.getAdvertisedNeighbourSet().populate();
    }

    /**
     * Returns the next message sequence number, wrapping to 0.
     * @return the message sequence number
     */
    public int getAMessageSequenceNumber() {
        // Numbers run from 0 to 65535 and fit 16 bits. At 65535 the counter resets, so the call
        // after the one returning 65535 returns 0.
        if (messageSequenceNumber < 65535) {
            return messageSequenceNumber++;
        } else {
            messageSequenceNumber = 0;
            return 65535;
        }
    }

    public Values getWillingness() {
        return willingness;
    }

    /**
     * Forwards a message on all interfaces.
     * @param sourceAddress the address the message was received from
     * @param message the message to forward
     */
    public void forwardMessage(InetAddress sourceAddress, Message message) {
        /* Forward the message only if it has not been forwarded before and the sender is in the relay set. */
        if (!ForwardedSet.getForwardedSet().contains(message.getType(), message.getOriginatorAddress(),
                message.getSequenceNumber()) && RelaySet.getRelaySet().contains(sourceAddress)) {
            /* Update the forwarded set. */
            ForwardedSet.getForwardedSet().addTuple(message.getType(), message.getOriginatorAddress(), message.getSequenceNumber(), System.nanoTime() + 10L);
            /* Adjust the hop limit and hop count */
            message.setHopLimit(message.getHopLimit() - 1);
            message.setHopCount(message.getHopCount() + 1);
            logger.info("Forwarding message on all interfaces");
            // Add message to outgoing messages of all interfaces
            for (Interface i : interfaces) {
                // The same Message object is queued on every interface, so each send carries the
                // hop limit and hop count changed above.
                i.offerToOutgoingMessages(message);
            }
        }
    }

    public InetAddress getOriginatorAddress() {
        return originatorAddress;
    }

    /**
     * Main program.
     * This just creates and new instance of the Node class.
     * @param args
     */
    public static void main(String[] args) {
        // The executor threads started by the constructor are not daemon threads, so the process
        // keeps running after main returns.
        getNode(); // Create the node
    }

    public int getIpVersion() {
        return ipVersion;
    }

    public ArrayList<InetAddress> getGateways() {
        return gateways;
    }
}
