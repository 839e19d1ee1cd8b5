package net.tornelio;

import java.net.InetAddress;

public class CidrAddress {
	private InetAddress address;
	private int prefixLength;
	
	public CidrAddress(InetAddress address, int prefixLength) {
		this.address = address;
		this.prefixLength = prefixLength;
	}	

	public CidrAddress(InetAddress address) {
		this.address = address;
		// With no length given the block covers the whole address: 4 bytes gives 32 for IPv4, 16
		// bytes gives 128 for IPv6.
		this.prefixLength = address.getAddress().length * 8;
	}

	public InetAddress getAddress() {
		return address;
	}
	
	public int getPrefixLength() {
		return prefixLength;
	}
	
	/**
	 * The length feeds equals and hashCode, so change it only while the object is not held as a
	 * hash key.
	 */
	public void setPrefixLength(int prefixLength){
		this.prefixLength = prefixLength;
	}
	
	public String toString() {
		return address.getHostAddress() + "/" + prefixLength;
	}
	
	public boolean equals(Object cidrBlock) {
		if(cidrBlock instanceof CidrAddress) {
			if(((CidrAddress) cidrBlock).getAddress().equals(address) && 
					((CidrAddress) cidrBlock).getPrefixLength() == prefixLength) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Equal blocks hash alike, so they can be used in hash-based sets and as map keys.
	 */
	public int hashCode() {
		return address.hashCode() * 31 + prefixLength;
	}
}
