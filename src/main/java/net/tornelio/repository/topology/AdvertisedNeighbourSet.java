/*
 * Keeps this node's one list of advertised addresses, rebuilt from the MPR selector set, and a
 * counter, ansn, that rises by one on every rebuild.
 */
package net.tornelio.repository.topology;

import java.net.InetAddress;
import java.util.ArrayList;

import net.tornelio.CidrAddress;
import net.tornelio.repository.neighbourhood.MprSelectorSet;

public final class AdvertisedNeighbourSet {

  private static AdvertisedNeighbourSet ref;
  private ArrayList<InetAddress> addresses;
  /**
   * Starts at 0 and is never reset: after the first populate it is 1, and after the third it is 3,
   * even if the list did not change.
   */
  private int ansn;

  private AdvertisedNeighbourSet() {
    addresses = new ArrayList<InetAddress>();
    ansn = 0;
  }

  public static synchronized AdvertisedNeighbourSet getAdvertisedNeighbourSet() {
    if (ref == null) {
      ref = new AdvertisedNeighbourSet();
    }
    return ref;
  }

  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  public int getAnsn() {
    return ansn;
  }

  /**
   * Returns the live list, which the next populate clears and refills.
   */
  public ArrayList<InetAddress> getAddresses() {
    return addresses;
  }

  public void populate() {
    final ArrayList<CidrAddress> cAddresses = MprSelectorSet.getMprSelectorSet().getCAddresses();

    addresses.clear();
    for (CidrAddress cAddress : cAddresses) {
      addresses.add(cAddress.getAddress());
    }

    ansn++;
  }
}
