package net.tornelio.repository.neighbourhood;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import net.tornelio.CidrAddress;
import net.tornelio.Interface;
import net.tornelio.Node;
import net.tornelio.constants.TlvTypes;
import net.tornelio.constants.Values;
import net.tornelio.data.Tlv;

/**
 * Singleton that stores information about the MPR Selector Set. A node can
 * select one-hop neighbours as multipoint relays. The nodes that have selected
 * this node as a multipoint relay are in the MPR Selector Set.
 */
public final class MprSelectorSet {

  /** The logger for this class */
  private static Logger logger = Logger.getLogger(MprSelectorSet.class.toString());

  /** The reference to the only instance of this class */
  private static MprSelectorSet ref;

  /** An array of all the tuples in this MPR Selector Set */
  private ArrayList<MprSelectorTuple> tuples;

  /** The constructor for this class */
  private MprSelectorSet() {
    tuples = new ArrayList<MprSelectorTuple>();
  }

  /**
   * Returns a reference to the only instance of this class
   *
   * @return the only instance of this class
   */
  public static synchronized MprSelectorSet getMprSelectorSet() {
    if (ref == null) {
      ref = new MprSelectorSet();
    }
    return (ref);
  }

  /**
   * Not supported to clone this singleton
   *
   * @throws java.lang.CloneNotSupportedException
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  /**
   * Adds MPR tuples to the MPR reference set when the wanted Multicast
   * Relay Set TLV has been received
   */
  public synchronized boolean populate(CidrAddress localCAddress,
                                       ArrayList<CidrAddress> libCAddresses,
                                       ArrayList<CidrAddress> cidrAddresses,
                                       ArrayList<Tlv> tlvs,
                                       long validityTime) {
    boolean hasChanged = false;
    // Collected but never read below.
    ArrayList<CidrAddress> interfaceCAddresses = new ArrayList<CidrAddress>();
    for (Interface iface : Node.getNode().getInterfaces()) {
      interfaceCAddresses.add(iface.getLocalCAddress());
    }
    for (Tlv tlv : tlvs) {
      if (tlv.getType().equals(TlvTypes.MPR)) {
        for (int i = 0; i < cidrAddresses.size(); i++) {
          // Only the first matching position is acted on per TLV, because of the break below.
          if (cidrAddresses.get(i).equals(localCAddress)
              && tlv.isValidForAddress(i)) {
            for (CidrAddress libAddress : libCAddresses) {
              MprSelectorTuple found = null;
              for (MprSelectorTuple relayTuple : tuples) {
                if (relayTuple.getCAddress().equals(libAddress)) {
                  found = relayTuple;
                }
              }
              if (found == null) {
                found = new MprSelectorTuple(libAddress,
                    System.nanoTime() + validityTime);
                tuples.add(found);
                hasChanged = true;
                logger.fine("        - MprSelectorSet: Added tuple to "
                    + libAddress);
              } else {
                found.setTime(System.nanoTime() + validityTime);
                logger.fine("        - MprSelectorSet: Updated tuple to "
                    + found.getCAddress());
              }
            }
            break;
          }
        }
      }
      /* Removes an expired MPR Selector tuple when a symmetric link status is received */
      else if (tlv.getType().equals(TlvTypes.LINK_STATUS)
          && tlv.getValue() != null
          && tlv.getValue().length > 0
          && tlv.getValue()[0] == Values.SYMMETRIC.byteValue()) {
        for (int i = 0; i < cidrAddresses.size(); i++) {
          if (cidrAddresses.get(i).equals(localCAddress)
              && tlv.isValidForAddress(i)) {
            try {
              Iterator<MprSelectorTuple> j = tuples.iterator();
              while (j.hasNext()) {
                MprSelectorTuple tuple = j.next();
                // Removes at most one expired tuple per matching address, because of the break.
                if (tuple.getTime() < System.nanoTime()) {
                  logger.fine("- MprSelectorSet: Removed tuple to "
                      + tuple.getCAddress());
                  j.remove();
                  hasChanged = true;
                  break;
                }
              }
            } catch (Exception e) {
              logger.warning("ERROR in MprSelectorSet.populate: " + e);
            }
          }
        }
      }
    }
    return hasChanged;
  }

  /**
   * Returns an array of all the CIDR addresses of the switches that have
   * selected this node as their MPR
   *
   * @return An array of all the MPR selectors CIDR addresses
   */
  public synchronized ArrayList<CidrAddress> getCAddresses() {
    ArrayList<CidrAddress> cidrAddresses = new ArrayList<CidrAddress>();
    for (MprSelectorTuple tuple : tuples) {
      cidrAddresses.add(tuple.getCAddress());
    }
    return cidrAddresses;
  }

  /**
   * Returns true if this MPR Selector Set contains a certain MPR Selector
   *
   * @param cidrAddress the CIDR address of the selector to look for
   * @return True if the described selector is in the selector set. False
   * otherwise.
   */
  public synchronized boolean contains(CidrAddress cidrAddress) {
    for (MprSelectorTuple tuple : tuples) {
      if (tuple.getCAddress().equals(cidrAddress)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes the first outdated tuple from this MPR Selector Set
   */
  public synchronized boolean purge() {
    boolean hasChanged = false;
    try {
      Iterator<MprSelectorTuple> i = tuples.iterator();
      while (i.hasNext()) {
        MprSelectorTuple tuple = i.next();
        if (tuple.getTime() < System.nanoTime()) {
          logger.fine("- MprSelectorSet: Removed tuple to "
              + tuple.getCAddress());
          i.remove();
          hasChanged = true;
          break;
        }
      }
    } catch (Exception e) {
      logger.warning("ERROR in MprSelectorSet: " + e);
    }
    return hasChanged;
  }
}
