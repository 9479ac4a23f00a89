/*
 * Holds one player name paired with one address string, both public and mutable.
 */
package com.altero.ipmaster;

public class AddressPair {
	public String name;
	public String address;
	
	public AddressPair(String name, String address) {
		this.name = name;
		this.address = address;
	}
}
