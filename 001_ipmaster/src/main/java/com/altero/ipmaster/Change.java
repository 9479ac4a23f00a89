/*
 * Bundles two lists of name and address pairs, one of bans to add and one of bans to remove.
 */
package com.altero.ipmaster;

import java.util.List;

public class Change {
	public List<AddressPair> addBan;
	public List<AddressPair> removeBan;
	
	public Change(List<AddressPair> addBans, List<AddressPair> removeBans) {
		addBan = addBans;
		removeBan = removeBans;
	}
}
