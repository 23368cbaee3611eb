package com.talvivan.rcp;

/**
 * Callbacks for decoded reader packets; RcpResponse picks one by the packet's code byte.
 * data holds the payload bytes, sign-extended from byte (mask with 0xFF for unsigned values).
 */
public interface iRcpEvent {
	void onAdcReceived(int[] data);
	void onAnticolParamReceived(int[] data);
	void onAuthenticat(int[] data);
	void onBeepStateReceived(int[] data);
	void onChannelReceived(int[] data);
	void onFailureReceived(int[] data);
	void onFhLbtReceived(int[] data);
	void onHoppingTableReceived(int[] data);
	void onModulationParamReceived(int[] data);
	void onQueryParamReceived(int[] data);
	void onReaderInfoReceived(int[] data);
	void onRegionReceived(int[] data);
	void onRegistryItemReceived(int[] data);
	void onResetReceived(int[] data);
	void onRssiReceived(int[] data);
	void onSelectParamReceived(int[] data);
	void onSuccessReceived(int[] data);
	void onTagMemoryLongReceived(int[] data);
	void onTagMemoryReceived(int[] data);
	void onTagReceived(int[] data);
	/** Tag payload without its four trailing RSSI/attenuation bytes, and the combined RSSI in dB. */
	void onTagWithRssiReceived(int[] data, int rssi);
	void onTempReceived(int[] data);
	void onTestFerPacketReceived(int[] data);
	void onTxPowerLevelReceived(int[] data);
}
