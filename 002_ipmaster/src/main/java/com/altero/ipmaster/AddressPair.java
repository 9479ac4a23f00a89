/*
 * Holds one player identity together with one address string, as public mutable fields.
 */
package com.altero.ipmaster;

public class AddressPair
{
	public PlayerID id;
	public String address;
	
	public AddressPair(PlayerID playerId, String addr)
	{
		this.id = playerId;
		this.address = addr;
	}

}
