// Stand-in for the Getui push SDK (com.igexin.sdk): not the vendor's code, only the members this app calls.
package com.igexin.sdk;

/** A tag the push service groups clients by. */
public class Tag {
	private String name;

	public void setName(String name) {
		this.name = name;
	}
}
