/*
 * Keeps the networks reachable through gateway addresses, one tuple per network and gateway pair,
 * each with the ansn of its last update and an expiry time. populate reads GATEWAY TLVs and adds
 * or refreshes tuples, getTuple finds an existing pair, and purge drops tuples whose expiry has
 * passed. The single instance comes from getAttachedNetworkSet, and only that getter is
 * synchronized.
 */
package net.tornelio.repository.topology;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import net.tornelio.CidrAddress;
import net.tornelio.constants.TlvTypes;
import net.tornelio.data.Tlv;

public class AttachedNetworkSet {

  private static Logger logger = Logger.getLogger(AttachedNetworkSet.class.toString());
  private ArrayList<AttachedNetworkTuple> tuples;
  private static AttachedNetworkSet ref;

  public static synchronized AttachedNetworkSet getAttachedNetworkSet() {
    if (ref == null) {
      ref = new AttachedNetworkSet();
    }
    return ref;
  }


  public AttachedNetworkSet() {
    tuples = new ArrayList<AttachedNetworkTuple>();
  }

  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  /**
   * For each GATEWAY TLV and each address index the TLV is valid for, every entry of libCAddresses
   * becomes a gateway to cAddresses at that index; two valid indices and one lib address give two
   * pairs. An existing pair takes the new ansn whatever its old value, plus a new expiry;
   * validityTime is added to System.nanoTime, so it is in nanoseconds. Empty tlvs, cAddresses or
   * libCAddresses change nothing.
   */
  public void populate(ArrayList<CidrAddress> libCAddresses, ArrayList<CidrAddress> cAddresses,
                       ArrayList<Tlv> tlvs, int ansn, long validityTime) {

    for (Tlv tlv : tlvs) {
      if (tlv.getType().equals(TlvTypes.GATEWAY)) {
        for (int i = 0; i < cAddresses.size(); i++) {
          if (tlv.isValidForAddress(i)) {
            for (CidrAddress libCAddress : libCAddresses) {

              AttachedNetworkTuple tuple = getTuple(cAddresses.get(i), libCAddress);

              if (tuple != null) {
                tuple.setAnsn(ansn);
                tuple.setTime(System.nanoTime() + validityTime);
              }
              else {
                tuples.add(new AttachedNetworkTuple(cAddresses.get(i),
                    libCAddress, ansn, System.nanoTime() + validityTime));
                logger.fine("- AttachedNetworkSet: Added tuple to network "
                                 + cAddresses.get(i) + " through gateway "
                                 + libCAddress);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Compares both addresses with CidrAddress.equals and returns null when no pair matches, which
   * populate treats as a new pair.
   */
  private AttachedNetworkTuple getTuple(CidrAddress networkCAddress, CidrAddress gatewayCAddress) {
    AttachedNetworkTuple tuple;
    for (Iterator<AttachedNetworkTuple> iterator = tuples.iterator(); iterator.hasNext(); ) {
      tuple = iterator.next();
      if (tuple.getNetworkCAddress().equals(networkCAddress) && tuple.getGatewayCAddress().equals(gatewayCAddress)) {
        return tuple;
      }
    }

    return null;
  }

  public void purge() {
    try {

      AttachedNetworkTuple tuple;
      for (Iterator<AttachedNetworkTuple> i = tuples.iterator(); i.hasNext();) {
        tuple = i.next();
        if (tuple.getTime() < System.nanoTime()) {
          logger.fine("- AttachedNetworkSet: Tuple to network "
                      + tuple.getNetworkCAddress()
                      + " through gateway " + tuple.getGatewayCAddress() + " removed");
          i.remove();
        }
      }
    } catch (Exception e) {
      logger.warning("ERROR in AttachedNetworkSet.purge(): " + e);
    }
  }
}
