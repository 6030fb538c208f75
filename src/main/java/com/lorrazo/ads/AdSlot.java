/*
 * Slot id and name passed to onAdResponse. The shown receivers treat a non-null slot as a response
 * without usable data.
 */
package com.lorrazo.ads;

public final class AdSlot {
	private int slotId;
	private String slotName;

	public AdSlot(int slotId, String slotName) {
		this.slotId = slotId;
		this.slotName = slotName;
	}
}
